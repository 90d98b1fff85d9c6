/*
 * Rewrites an incoming JSONObject in place. A value read under one root key is mapped through the
 * aliases table and written under another root key. A root field is then filled from a fallback
 * root key. Inside the object nested under a fixed key, one field is lifted to the root, two
 * fields are filled from fallback keys, and three fields are filled and then forced to a string or
 * an exact integer written as a string. The aliases map is built once, when the object is first
 * used, while every other key is decrypted through StringDecryptor at the point of use on each
 * call. If an integer check throws SdkArgumentException, every change already made stays in the
 * object.
 */
package app.diagnosis2

import app.crypto2.StringDecryptor
import java.math.BigDecimal
import org.json.JSONObject

/**
 * Copies values from alternative keys into their canonical keys and checks that
 * the integer-like fields of the nested object hold a string or an exact integer.
 *
 * Missing fields stay missing. Key names are kept StringFog encrypted.
 */
internal object PayloadNormalizer {

    /** Maps a looked-up value to the value stored under the target key. */
    private val aliases = mapOf(
        StringDecryptor.stringFog.decrypt(byteArrayOf(
            0x53.toByte(), 0xc8.toByte(), 0x8b.toByte(), 0xd9.toByte(), 0xcf.toByte(), 0x1d.toByte(), 0x80.toByte(), 0xcc.toByte(),
            0x42.toByte(), 0xe9.toByte(), 0x9a.toByte(), 0xd2.toByte(), 0xd9.toByte(), 0x12.toByte(), 0x89.toByte(), 0xec.toByte(),
            0x48.toByte(), 0xee.toByte(), 0x8f.toByte(), 0xcf.toByte(), 0xc8.toByte()
        ), byteArrayOf(
            0x27.toByte(), 0xba.toByte(), 0xea.toByte(), 0xb7.toByte(), 0xbc.toByte(), 0x71.toByte(), 0xe1.toByte(), 0xb8.toByte()
        )) to StringDecryptor.stringFog.decrypt(byteArrayOf(
            0x48.toByte(), 0x30.toByte(), 0x0f.toByte(), 0x68.toByte(), 0x97.toByte(), 0xe6.toByte(), 0x45.toByte(), 0xcd.toByte(),
            0x59.toByte(), 0x1d.toByte(), 0x1d.toByte(), 0x76.toByte(), 0x81.toByte(), 0xef.toByte(), 0x47.toByte(), 0xd1.toByte(),
            0x63.toByte(), 0x36.toByte(), 0x01.toByte(), 0x59.toByte(), 0x90.toByte(), 0xef.toByte(), 0x5c.toByte(), 0xcd.toByte()
        ), byteArrayOf(
            0x3c.toByte(), 0x42.toByte(), 0x6e.toByte(), 0x06.toByte(), 0xe4.toByte(), 0x8a.toByte(), 0x24.toByte(), 0xb9.toByte()
        )),
        StringDecryptor.stringFog.decrypt(byteArrayOf(
            0x7b.toByte(), 0x6d.toByte(), 0xf6.toByte(), 0x8d.toByte(), 0x91.toByte(), 0x14.toByte(), 0x9e.toByte(), 0x72.toByte(),
            0x6a.toByte(), 0x4c.toByte(), 0xe7.toByte(), 0x86.toByte(), 0x87.toByte(), 0x1b.toByte(), 0x97.toByte(), 0x52.toByte(),
            0x60.toByte(), 0x4c.toByte(), 0xe7.toByte(), 0x86.toByte(), 0x87.toByte(), 0x1b.toByte(), 0x97.toByte()
        ), byteArrayOf(
            0x0f.toByte(), 0x1f.toByte(), 0x97.toByte(), 0xe3.toByte(), 0xe2.toByte(), 0x78.toByte(), 0xff.toByte(), 0x06.toByte()
        )) to StringDecryptor.stringFog.decrypt(byteArrayOf(
            0x7e.toByte(), 0xf8.toByte(), 0x4f.toByte(), 0xd2.toByte(), 0x24.toByte(), 0xdc.toByte(), 0xf4.toByte(), 0xfb.toByte(),
            0x6f.toByte(), 0xd5.toByte(), 0x5d.toByte(), 0xcc.toByte(), 0x32.toByte(), 0xd5.toByte(), 0xf6.toByte(), 0xe7.toByte(),
            0x55.toByte(), 0xfe.toByte(), 0x41.toByte(), 0xe3.toByte(), 0x24.toByte(), 0xc0.toByte(), 0xf0.toByte(), 0xea.toByte(),
            0x69.toByte(), 0xe2.toByte()
        ), byteArrayOf(
            0x0a.toByte(), 0x8a.toByte(), 0x2e.toByte(), 0xbc.toByte(), 0x57.toByte(), 0xb0.toByte(), 0x95.toByte(), 0x8f.toByte()
        )),
        StringDecryptor.stringFog.decrypt(byteArrayOf(
            0xe3.toByte(), 0x64.toByte(), 0xc3.toByte(), 0x9e.toByte(), 0x51.toByte(), 0x8d.toByte(), 0x5c.toByte(), 0xfc.toByte(),
            0xf8.toByte(), 0x6e.toByte(), 0xce.toByte(), 0xb7.toByte(), 0x57.toByte(), 0x8a.toByte(), 0x59.toByte(), 0xfd.toByte(),
            0xe3.toByte(), 0x64.toByte()
        ), byteArrayOf(
            0x91.toByte(), 0x01.toByte(), 0xa0.toByte(), 0xf1.toByte(), 0x36.toByte(), 0xe3.toByte(), 0x35.toByte(), 0x88.toByte()
        )) to StringDecryptor.stringFog.decrypt(byteArrayOf(
            0x06.toByte(), 0x2a.toByte(), 0xf1.toByte(), 0x02.toByte(), 0x0b.toByte(), 0x09.toByte(), 0xfd.toByte(), 0xba.toByte(),
            0x1d.toByte(), 0x20.toByte(), 0xfc.toByte(), 0x32.toByte(), 0x0a.toByte(), 0x06.toByte(), 0xfd.toByte(), 0xa2.toByte(),
            0x01.toByte(), 0x3d.toByte(), 0xf7.toByte()
        ), byteArrayOf(
            0x74.toByte(), 0x4f.toByte(), 0x92.toByte(), 0x6d.toByte(), 0x6c.toByte(), 0x67.toByte(), 0x94.toByte(), 0xce.toByte()
        )),
        StringDecryptor.stringFog.decrypt(byteArrayOf(
            0xce.toByte(), 0xf7.toByte(), 0x7b.toByte(), 0xee.toByte(), 0x35.toByte(), 0x54.toByte(), 0x2a.toByte(), 0xfd.toByte(),
            0xdb.toByte(), 0xe0.toByte(), 0x63.toByte(), 0xed.toByte(), 0x2d.toByte(), 0x54.toByte(), 0x27.toByte(), 0xfa.toByte()
        ), byteArrayOf(
            0xba.toByte(), 0x83.toByte(), 0x08.toByte(), 0xbe.toByte(), 0x59.toByte(), 0x35.toByte(), 0x53.toByte(), 0x9f.toByte()
        )) to StringDecryptor.stringFog.decrypt(byteArrayOf(
            0x19.toByte(), 0x82.toByte(), 0x68.toByte(), 0x72.toByte(), 0x72.toByte(), 0x34.toByte(), 0xeb.toByte(), 0xcf.toByte(),
            0x0f.toByte(), 0x97.toByte(), 0x78.toByte(), 0x46.toByte(), 0x5d.toByte(), 0x2b.toByte(), 0xfe.toByte(), 0xd7.toByte(),
            0x19.toByte(), 0x93.toByte()
        ), byteArrayOf(
            0x6d.toByte(), 0xf6.toByte(), 0x1b.toByte(), 0x2d.toByte(), 0x02.toByte(), 0x58.toByte(), 0x8a.toByte(), 0xb6.toByte()
        )),
        StringDecryptor.stringFog.decrypt(byteArrayOf(
            0x72.toByte(), 0x2c.toByte(), 0x28.toByte(), 0x2f.toByte(), 0x15.toByte(), 0x08.toByte(), 0x2a.toByte(), 0x02.toByte(),
            0x74.toByte()
        ), byteArrayOf(
            0x10.toByte(), 0x59.toByte(), 0x4a.toByte(), 0x4d.toByte(), 0x79.toByte(), 0x6d.toByte(), 0x6f.toByte(), 0x6c.toByte()
        )) to StringDecryptor.stringFog.decrypt(byteArrayOf(
            0x25.toByte(), 0xde.toByte(), 0x05.toByte(), 0x50.toByte(), 0x14.toByte(), 0x55.toByte(), 0xad.toByte(), 0x45.toByte(),
            0x29.toByte(), 0xcf.toByte()
        ), byteArrayOf(
            0x47.toByte(), 0xab.toByte(), 0x67.toByte(), 0x32.toByte(), 0x78.toByte(), 0x30.toByte(), 0xf2.toByte(), 0x20.toByte()
        ))
    )

    /** Apply field aliases to [json] in place and return the same object. */
    fun normalize(json: JSONObject): JSONObject {
        // The string value under this key selects an entry of aliases. It is read with optString,
        // so a missing or non-string value does not throw, and only a value equal to one of the
        // map's keys triggers the write below.
        val lookupKey = StringDecryptor.stringFog.decrypt(byteArrayOf(
            0x53.toByte(), 0x9c.toByte(), 0x0d.toByte(), 0xb0.toByte(), 0x92.toByte()
        ), byteArrayOf(
            0x36.toByte(), 0xea.toByte(), 0x68.toByte(), 0xde.toByte(), 0xe6.toByte(), 0x47.toByte(), 0xca.toByte(), 0x9b.toByte()
        ))
        // let runs only when the lookup hits, and it binds the mapped value as to.
        aliases[json.optString(lookupKey)]?.let { to ->
            val aliasTargetKey = StringDecryptor.stringFog.decrypt(byteArrayOf(
                0x29.toByte(), 0x4c.toByte(), 0x39.toByte(), 0x74.toByte(), 0x19.toByte()
            ), byteArrayOf(
                0x4c.toByte(), 0x3a.toByte(), 0x5c.toByte(), 0x1a.toByte(), 0x6d.toByte(), 0x65.toByte(), 0x6c.toByte(), 0x5a.toByte()
            ))
            // This put is unconditional: unlike every later step, it overwrites whatever
            // aliasTargetKey already holds, including a non-null value set by the caller.
            json.put(aliasTargetKey, to)
        }
        // This root field is filled from rootSourceKey only when it is absent or holds JSON null,
        // so an existing non-null value always wins.
        val rootTargetKey = StringDecryptor.stringFog.decrypt(byteArrayOf(
            0x3e.toByte(), 0xcb.toByte(), 0x41.toByte(), 0x65.toByte(), 0x32.toByte(), 0x2b.toByte(), 0x07.toByte(), 0x06.toByte()
        ), byteArrayOf(
            0x4a.toByte(), 0xb9.toByte(), 0x20.toByte(), 0x06.toByte(), 0x57.toByte(), 0x74.toByte(), 0x6e.toByte(), 0x62.toByte()
        ))
        val rootSourceKey = StringDecryptor.stringFog.decrypt(byteArrayOf(
            0xc6.toByte(), 0x66.toByte(), 0x76.toByte(), 0xe7.toByte(), 0x99.toByte(), 0x1d.toByte(), 0xe5.toByte()
        ), byteArrayOf(
            0xb2.toByte(), 0x14.toByte(), 0x17.toByte(), 0x84.toByte(), 0xfc.toByte(), 0x54.toByte(), 0x81.toByte(), 0xd5.toByte()
        ))
        // A missing key and an explicit JSON null are treated alike, so a null target gets
        // replaced by the source; every fill below uses the same test.
        if (!json.has(rootTargetKey) || json.isNull(rootTargetKey)) {
            // The source must be non-null as well, so a null never replaces a null, and the source
            // key itself is left in place rather than moved.
            if (json.has(rootSourceKey) && !json.isNull(rootSourceKey)) json.put(rootTargetKey, json.get(rootSourceKey))
        }
        // Aliases inside the nested object; the first one is copied up to the root object
        json.optJSONObject(StringDecryptor.stringFog.decrypt(byteArrayOf(
            0x8d.toByte(), 0xe5.toByte(), 0x54.toByte(), 0x13.toByte()
        ), byteArrayOf(
            0xe9.toByte(), 0x84.toByte(), 0x20.toByte(), 0x72.toByte(), 0x2e.toByte(), 0x50.toByte(), 0xb1.toByte(), 0x7c.toByte()
        )))?.let { nested ->
            val liftedKey = StringDecryptor.stringFog.decrypt(byteArrayOf(
                0xc4.toByte(), 0x96.toByte(), 0xf1.toByte(), 0x9f.toByte()
            ), byteArrayOf(
                0xaf.toByte(), 0xff.toByte(), 0x9f.toByte(), 0xfb.toByte(), 0x95.toByte(), 0x7c.toByte(), 0xaa.toByte(), 0x2a.toByte()
            ))
            // The source is read from the nested object but the result is written to the root, so
            // this is the only step in the block that changes the outer object.
            val liftedSourceKey = StringDecryptor.stringFog.decrypt(byteArrayOf(
                0x56.toByte(), 0xfa.toByte(), 0x89.toByte(), 0x5b.toByte()
            ), byteArrayOf(
                0x3d.toByte(), 0x93.toByte(), 0xe7.toByte(), 0x3f.toByte(), 0x51.toByte(), 0xac.toByte(), 0xb9.toByte(), 0xe2.toByte()
            ))
            // The copy happens only when the root lacks a non-null value and the nested source has
            // one; the nested source is not removed.
            if ((!json.has(liftedKey) || json.isNull(liftedKey)) && nested.has(liftedSourceKey) && !nested.isNull(liftedSourceKey))
                json.put(liftedKey, nested.get(liftedSourceKey))

            // This is a fallback inside the nested object. It is filled from secondSourceKey with
            // the same missing-or-null rule but gets no type check, unlike the three fields passed
            // to normalizeField.
            val secondTargetKey = StringDecryptor.stringFog.decrypt(byteArrayOf(
                0x1a.toByte(), 0x78.toByte(), 0xc6.toByte(), 0x3e.toByte(), 0xba.toByte(), 0x69.toByte(), 0xb0.toByte(), 0xf0.toByte(),
                0x1e.toByte(), 0x6f.toByte(), 0xd7.toByte(), 0x27.toByte()
            ), byteArrayOf(
                0x6a.toByte(), 0x0a.toByte(), 0xaf.toByte(), 0x53.toByte(), 0xdb.toByte(), 0x1b.toByte(), 0xc9.toByte(), 0xaf.toByte()
            ))
            val secondSourceKey = StringDecryptor.stringFog.decrypt(byteArrayOf(
                0x16.toByte(), 0xf0.toByte(), 0xaf.toByte(), 0x95.toByte(), 0x08.toByte(), 0x1f.toByte(), 0xf9.toByte(), 0x19.toByte(), 0x03.toByte(), 0xfa.toByte(), 0xb2.toByte()
            ), byteArrayOf(
                0x66.toByte(), 0x82.toByte(), 0xc6.toByte(), 0xf8.toByte(), 0x69.toByte(), 0x6d.toByte(), 0x80.toByte(), 0x4d.toByte()
            ))
            // A target that already holds any non-null value, even an empty string or a wrong
            // type, is kept as it is.
            if ((!nested.has(secondTargetKey) || nested.isNull(secondTargetKey)) && nested.has(secondSourceKey) && !nested.isNull(secondSourceKey))
                nested.put(secondTargetKey, nested.get(secondSourceKey))

            // This is the same fallback pattern for a third nested field, also without type
            // validation.
            val thirdTargetKey = StringDecryptor.stringFog.decrypt(byteArrayOf(
                0x98.toByte(), 0x1f.toByte(), 0x60.toByte(), 0x2f.toByte(), 0x95.toByte(), 0x03.toByte()
            ), byteArrayOf(
                0xf1.toByte(), 0x6c.toByte(), 0x3f.toByte(), 0x4a.toByte(), 0xfb.toByte(), 0x67.toByte(), 0xbe.toByte(), 0x0b.toByte()
            ))
            val thirdSourceKey = StringDecryptor.stringFog.decrypt(byteArrayOf(
                0xa8.toByte(), 0x39.toByte(), 0x8b.toByte(), 0xec.toByte(), 0x6c.toByte()
            ), byteArrayOf(
                0xc1.toByte(), 0x4a.toByte(), 0xce.toByte(), 0x82.toByte(), 0x08.toByte(), 0xba.toByte(), 0x10.toByte(), 0xb3.toByte()
            ))
            // This runs before the normalizeField calls, so these fills happen even if a later
            // integer check throws.
            if ((!nested.has(thirdTargetKey) || nested.isNull(thirdTargetKey)) && nested.has(thirdSourceKey) && !nested.isNull(thirdSourceKey))
                nested.put(thirdTargetKey, nested.get(thirdSourceKey))

            // The three normalizeField calls each pair a target key with a fallback key in the
            // nested object. They run in order, and one that throws SdkArgumentException stops the
            // ones after it.
            val firstIntegerKey = StringDecryptor.stringFog.decrypt(byteArrayOf(
                0x2f.toByte(), 0xde.toByte(), 0x44.toByte(), 0x4b.toByte(), 0x92.toByte(), 0x0e.toByte(), 0x7d.toByte(), 0x51.toByte(), 0x35.toByte(), 0xdf.toByte()
            ), byteArrayOf(
                0x5c.toByte(), 0xbb.toByte(), 0x37.toByte(), 0x38.toByte(), 0xfb.toByte(), 0x61.toByte(), 0x13.toByte(), 0x0e.toByte()
            ))
            // The target ends up absent, a String, or the exact integer text of a number; anything
            // else throws.
            normalizeField(nested, firstIntegerKey, StringDecryptor.stringFog.decrypt(byteArrayOf(
                0xa3.toByte(), 0xde.toByte(), 0xf0.toByte(), 0x70.toByte(), 0x08.toByte(), 0xec.toByte(), 0x54.toByte(), 0x86.toByte(), 0xb4.toByte()
            ), byteArrayOf(
                0xd0.toByte(), 0xbb.toByte(), 0x83.toByte(), 0x03.toByte(), 0x61.toByte(), 0x83.toByte(), 0x3a.toByte(), 0xcf.toByte()
            )))

            val secondIntegerKey = StringDecryptor.stringFog.decrypt(byteArrayOf(
                0xe1.toByte(), 0xc5.toByte(), 0x8c.toByte(), 0xc8.toByte(), 0x6f.toByte(), 0x31.toByte(), 0x2f.toByte(), 0xdb.toByte()
            ), byteArrayOf(
                0x82.toByte(), 0xad.toByte(), 0xf9.toByte(), 0xa6.toByte(), 0x04.toByte(), 0x6e.toByte(), 0x46.toByte(), 0xbf.toByte()
            ))
            // This call is reached only if the first field passed validation.
            normalizeField(nested, secondIntegerKey, StringDecryptor.stringFog.decrypt(byteArrayOf(
                0x11.toByte(), 0x57.toByte(), 0xdf.toByte(), 0x84.toByte(), 0xf0.toByte(), 0xff.toByte(), 0x10.toByte()
            ), byteArrayOf(
                0x72.toByte(), 0x3f.toByte(), 0xaa.toByte(), 0xea.toByte(), 0x9b.toByte(), 0xb6.toByte(), 0x74.toByte(), 0x77.toByte()
            )))

            val thirdIntegerKey = StringDecryptor.stringFog.decrypt(byteArrayOf(
                0xe0.toByte(), 0x81.toByte(), 0x14.toByte(), 0x32.toByte(), 0x8e.toByte(), 0xa3.toByte(), 0xa7.toByte(), 0xe3.toByte(), 0xe6.toByte()
            ), byteArrayOf(
                0x82.toByte(), 0xf4.toByte(), 0x76.toByte(), 0x50.toByte(), 0xe2.toByte(), 0xc6.toByte(), 0xf8.toByte(), 0x8a.toByte()
            ))
            // This is the last check; once it returns, the whole nested object has been processed.
            normalizeField(nested, thirdIntegerKey, StringDecryptor.stringFog.decrypt(byteArrayOf(
                0x8f.toByte(), 0x2d.toByte(), 0xf5.toByte(), 0x90.toByte(), 0x6c.toByte(), 0x78.toByte(), 0x55.toByte(), 0x10.toByte()
            ), byteArrayOf(
                0xed.toByte(), 0x58.toByte(), 0x97.toByte(), 0xf2.toByte(), 0x00.toByte(), 0x1d.toByte(), 0x1c.toByte(), 0x74.toByte()
            )))
        }
        // The same instance passed in is returned after being changed, so a caller holding json
        // sees the changes without using the result.
        return json
    }

    /**
     * Fills to from from with the missing-or-null rule, then validates to. A String is kept and a
     * Number is replaced by its exact integer text. Any other non-null value, such as a Boolean,
     * JSONObject or JSONArray, throws SdkArgumentException naming the field.
     */
    private fun normalizeField(json: JSONObject, to: String, from: String) {
        // The fallback copy happens before validation, so a value taken from from is checked under
        // the to key and reported with that key's name.
        if ((!json.has(to) || json.isNull(to)) && json.has(from) && !json.isNull(from)) {
            json.put(to, json.get(from))
        }
        // Nothing is checked when neither key supplied a non-null value, so a field absent from
        // both stays absent and raises no error.
        if (!json.has(to) || json.isNull(to)) return
        val value = json.get(to)
        // A String is not parsed, so text that is not a number passes unchanged. Only Number
        // values are tested for being integral.
        when (value) {
            is String -> Unit
            is Number -> json.put(to, value.toSafeIntegerString(to))
            else -> throw SdkArgumentException("RTM $to must be string or integer")
        }
    }

    /**
     * Parses the number's toString output, so the printed decimal text is judged, not the binary
     * double. For example, Int 42 gives "42". Double 42.0 prints as 42.0, which has no fractional
     * part, and gives "42". Double 42.5 throws. NaN and Infinity cannot be parsed at all.
     */
    private fun Number.toSafeIntegerString(field: String): String {
        // runCatching catches the exception BigDecimal raises for text such as NaN or Infinity,
        // and the elvis turns it into the same SdkArgumentException used for fractions.
        val number = runCatching { BigDecimal(this.toString()) }.getOrNull()
            ?: throw SdkArgumentException("RTM $field is not a safe integer")
        return try {
            // toBigIntegerExact throws ArithmeticException only when a nonzero fraction remains,
            // so trailing zeros are accepted: 7.000 becomes "7".
            number.toBigIntegerExact().toString()
        } catch (_: ArithmeticException) {
            // The caught ArithmeticException is not passed on; callers see only the field name in
            // the message.
            throw SdkArgumentException("RTM $field is not a safe integer")
        }
    }
}
