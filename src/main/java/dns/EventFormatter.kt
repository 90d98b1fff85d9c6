/*
 * Turns event names and field maps into single-line JSON strings with sensitive values masked.
 * logEvent and format stamp the current time and pass to formatEvent, which copies the fields,
 * adds the event name and a formatted timestamp, redacts the result and converts it to org.json
 * objects through toJsonValue. toMap goes the other way: it turns loose input into a plain map
 * through jsonToMap and unwrapJson, and also redacts it with redactSensitive. Nothing here is
 * mutable; the two values are built once when the object is first used.
 */
package dns

import app.crypto2.StringDecryptor
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Stateless singleton; a fresh SimpleDateFormat is built on each formatEvent call, so no formatter
 * object is shared between threads.
 */
object EventFormatter {
    /**
     * Text put in place of any redacted scalar value, decrypted once at object initialization.
     */
    val redactedText: String = StringDecryptor.stringFog.decrypt(
        byteArrayOf(
            100,
            47,
            126
        ),
        byteArrayOf(
            78,
            5,
            84,
            -90,
            -43,
            -9,
            -16,
            56
        )
    )
    /**
     * Fragments matched as substrings against each map key after that key is lowercased and
     * stripped to letters and digits; an entry holding uppercase letters or punctuation could
     * therefore never match.
     */
    val sensitiveKeys: Set<String> = setOf(
        StringDecryptor.stringFog.decrypt(
            byteArrayOf(),
            byteArrayOf(
                -46,
                18,
                66,
                -100,
                -62,
                70,
                -65,
                -38
            )
        ),
        StringDecryptor.stringFog.decrypt(
            byteArrayOf(),
            byteArrayOf(
                -89,
                14,
                66,
                93,
                79,
                -114,
                -122,
                -60
            )
        ),
        StringDecryptor.stringFog.decrypt(
            byteArrayOf(),
            byteArrayOf(
                109,
                0,
                -41,
                54,
                -21,
                85,
                -43,
                -71
            )
        ),
        StringDecryptor.stringFog.decrypt(
            byteArrayOf(),
            byteArrayOf(
                -58,
                75,
                -20,
                -22,
                26,
                3,
                21,
                -114
            )
        ),
        StringDecryptor.stringFog.decrypt(
            byteArrayOf(),
            byteArrayOf(
                62,
                -21,
                91,
                -102,
                -11,
                83,
                -92,
                -37
            )
        ),
        StringDecryptor.stringFog.decrypt(
            byteArrayOf(),
            byteArrayOf(
                14,
                102,
                -71,
                106,
                -34,
                -61,
                27,
                15
            )
        ),
        StringDecryptor.stringFog.decrypt(
            byteArrayOf(),
            byteArrayOf(
                21,
                -33,
                105,
                -5,
                -93,
                34,
                -91,
                -127
            )
        ),
        StringDecryptor.stringFog.decrypt(
            byteArrayOf(),
            byteArrayOf(
                76,
                -114,
                -49,
                -83,
                99,
                95,
                -52,
                9
            )
        ),
        StringDecryptor.stringFog.decrypt(
            byteArrayOf(),
            byteArrayOf(
                -115,
                -40,
                72,
                67,
                79,
                58,
                -113,
                -22
            )
        ),
        StringDecryptor.stringFog.decrypt(
            byteArrayOf(),
            byteArrayOf(
                -9,
                -79,
                97,
                28,
                70,
                -36,
                -51,
                82
            )
        ),
        StringDecryptor.stringFog.decrypt(
            byteArrayOf(),
            byteArrayOf(
                76,
                -98,
                -89,
                4,
                -53,
                11,
                32,
                -46
            )
        ),
        StringDecryptor.stringFog.decrypt(
            byteArrayOf(),
            byteArrayOf(
                70,
                53,
                33,
                -114,
                62,
                -42,
                -1,
                -41
            )
        ),
        StringDecryptor.stringFog.decrypt(
            byteArrayOf(),
            byteArrayOf(
                84,
                -89,
                8,
                2,
                -76,
                -40,
                -10,
                1
            )
        ),
        StringDecryptor.stringFog.decrypt(
            byteArrayOf(),
            byteArrayOf(
                104,
                -120,
                17,
                -2,
                95,
                19,
                -99,
                -128
            )
        ),
        StringDecryptor.stringFog.decrypt(
            byteArrayOf(),
            byteArrayOf(
                44,
                70,
                108,
                -127,
                -37,
                77,
                -56,
                -115
            )
        ),
        StringDecryptor.stringFog.decrypt(
            byteArrayOf(),
            byteArrayOf(
                -47,
                39,
                -89,
                -36,
                -116,
                107,
                -36,
                -72
            )
        ),
        StringDecryptor.stringFog.decrypt(
            byteArrayOf(),
            byteArrayOf(
                84,
                21,
                -104,
                121,
                50,
                109,
                2,
                -49
            )
        ),
        StringDecryptor.stringFog.decrypt(
            byteArrayOf(),
            byteArrayOf(
                -36,
                46,
                -104,
                -90,
                116,
                -73,
                65,
                -59
            )
        ),
        StringDecryptor.stringFog.decrypt(
            byteArrayOf(),
            byteArrayOf(
                -107,
                -75,
                108,
                -93,
                69,
                -125,
                -40,
                66
            )
        )
    )

    /**
     * Accepts a map, a JSONObject or JSON text and returns a redacted copy; anything else,
     * including null and text that fails to parse, yields an empty map. Every branch ends in
     * redactSensitive with no key, which rebuilds the top map as a LinkedHashMap with string keys,
     * so the cast at the end holds. Example: the text {"a":1} parses, unwraps to {a=1} and comes
     * back as a new map {a=1}.
     */
    fun toMap(value: Any?): Map<String, Any?> {
        return when (value) {
            is Map<*, *> -> {
                // Passed on as given; key stringifying and redaction happen in the shared step
                // below, which builds a new map, so the caller's map is not changed.
                value
            }

            is JSONObject -> {
                jsonToMap(value)
            }

            is String -> {
                // Parse errors are caught here, so bad text gives an empty map rather than an
                // exception.
                runCatching {
                    JSONObject(value)
                }.getOrNull()?.let(::jsonToMap) ?: emptyMap<String, Any?>()
            }

            else -> {
                emptyMap<String, Any?>()
            }
        }.let { map -> redactSensitive(null, map) } as Map<String, Any?>
    }

    /**
     * Copies each top-level key in the order the JSONObject's keys iterator yields, unwrapping
     * values so nested JSON becomes maps, lists and null.
     */
    fun jsonToMap(json: JSONObject): LinkedHashMap<String, Any?> {
        val result = linkedMapOf<String, Any?>()
        json.keys().forEach { key ->
            result[key] = unwrapJson(json.get(key))
        }
        return result
    }

    /**
     * Recursive counterpart of toJsonValue's container mapping: objects become LinkedHashMaps,
     * arrays become Lists, the JSON null sentinel becomes Kotlin null, and strings, numbers and
     * booleans pass through.
     */
    fun unwrapJson(value: Any?): Any? =
        when (value) {
            is JSONObject -> {
                jsonToMap(value)
            }

            is JSONArray -> {
                (0 until value.length()).map { index ->
                    unwrapJson(value.get(index))
                }
            }

            // Matched by equality against the sentinel, so a JSON null field is stored as a real
            // null in the map.
            JSONObject.NULL -> {
                null
            }

            else -> {
                value
            }
        }

    /**
     * Uses the wall-clock time at the call, so the timestamp in the line is when it was formatted.
     */
    fun logEvent(event: String, fields: LinkedHashMap<*, *>): String =
        formatEvent(event, fields, System.currentTimeMillis())

    /** One event line with how long the step took and, when there is one, its message. */
    fun format(event: String, durationMs: Long, message: String?): String =
        logEvent(event, linkedMapOf<String, Any?>("duration_ms" to durationMs).apply { if (message != null) put("message", message) })

    /**
     * Never throws: any failure while copying, formatting the date, redacting or serializing falls
     * back to a fixed JSON line holding the event name and a serialize_failed marker.
     */
    fun formatEvent(event: String, fields: Map<*, *>, timeMillis: Long): String =
        runCatching {
            // Copies the fields so the added entries never touch the caller's map; if the caller's
            // map already has the same keys, the event and timestamp added next replace those
            // values.
            val safeFields = LinkedHashMap<Any?, Any?>(fields)
            safeFields[StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf())] = event
            // The timestamp uses a fixed pattern, Locale.US and an explicit time zone, so the text
            // does not depend on the device's locale or default zone.
            safeFields[StringDecryptor.stringFog.decrypt(
                byteArrayOf(),
                byteArrayOf()
            )] = SimpleDateFormat(
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(
                        -39,
                        31,
                        -47,
                        -118,
                        105,
                        -68,
                        -61,
                        -7,
                        -60,
                        2,
                        -113,
                        -89,
                        99,
                        -71,
                        -58,
                        -18,
                        -51,
                        11,
                        -110,
                        -128,
                        55,
                        -42,
                        -44,
                        -13
                    ),
                    byteArrayOf(
                        -96,
                        102,
                        -88,
                        -13,
                        68,
                        -15,
                        -114,
                        -44
                    )
                ),
                Locale.US
            ).apply {
                timeZone = TimeZone.getTimeZone(
                    StringDecryptor.stringFog.decrypt(
                        byteArrayOf(),
                        byteArrayOf()
                    )
                )
            }.format(Date(timeMillis))
            // Redaction runs on the combined map, so the added entries pass the same key check as
            // the caller's fields; toJsonValue then sorts keys before toString.
            toJsonValue(redactSensitive(null, safeFields)).toString()
        }.getOrElse {
            """{"event":"$event","diagnostic_error":"serialize_failed"}"""
        }

    /**
     * Recursively turns map keys into strings, with a null key becoming an empty key, and turns
     * arrays of any element type into Lists. If two keys stringify to the same text, the later
     * entry wins: keys 1 and "1" with values a and b give {1=b}.
     */
    fun normalize(value: Any?): Any? =
        when (value) {
            is Map<*, *> -> {
                value.entries.associateTo(linkedMapOf()) { entry ->
                    entry.key?.toString().orEmpty() to normalize(entry.value)
                }
            }

            is List<*> -> {
                value.map(::normalize)
            }

            else -> {
                // A check for Array<*> would miss IntArray and other primitive arrays, so the
                // reflective check covers every JVM array.
                if (value != null && value.javaClass.isArray) {
                    (0 until java.lang.reflect.Array.getLength(value)).map { index ->
                        normalize(java.lang.reflect.Array.get(value, index))
                    }
                } else {
                    value
                }
            }
        }

    // Scalar values under a key matching one of the sensitive keys are replaced by the redaction text;
    // maps, lists and arrays are walked recursively.
    fun redactSensitive(key: String?, value: Any?): Any? {
        // Example: key "Auth-Token_2" becomes "authtoken2" before the test; because the test is a
        // substring match, a key also matches when a fragment appears inside a longer key. A null
        // key, as used for the top level and for list items, never matches.
        if (
            key
                ?.lowercase(Locale.ROOT)
                ?.filter(Char::isLetterOrDigit)
                ?.let { lowerKey ->
                    sensitiveKeys.any { sensitiveKey ->
                        lowerKey == sensitiveKey || lowerKey.contains(sensitiveKey)
                    }
                } == true &&
            value !is Map<*, *> &&
            value !is List<*> &&
            value !is Array<*>
        ) {
            // Containers under a matching key skip this return and are walked below, so only their
            // own matching keys are masked; primitive arrays are not Array<*>, so they are
            // replaced whole.
            return redactedText
        }

        return when (value) {
            is Map<*, *> -> {
                // Rebuilds the map with stringified keys, null becoming an empty key, and checks
                // each value against its own key.
                value.entries.associateTo(linkedMapOf()) { entry ->
                    val entryKey = entry.key?.toString().orEmpty()
                    entryKey to redactSensitive(entryKey, entry.value)
                }
            }

            is List<*> -> {
                // List and array items carry no key, so a scalar item is kept even inside a list
                // under a matching key; only map entries nested in the items can be masked. Arrays
                // come back as Lists.
                value.map { item -> redactSensitive(null, item) }
            }

            is Array<*> -> {
                value.map { item -> redactSensitive(null, item) }
            }

            else -> {
                value
            }
        }
    }

    // Map keys are sorted so the produced JSON has a stable key order.
    fun toJsonValue(value: Any?): Any =
        when (value) {
            is Map<*, *> -> {
                // Keys are stringified before sorting, so a null key becomes an empty key, and
                // keys that collide as text keep the later value.
                JSONObject().apply {
                    value
                        .entries
                        .associateTo(sortedMapOf<String, Any?>()) { entry ->
                            entry.key?.toString().orEmpty() to entry.value
                        }
                        .forEach { (entryKey, entryValue) ->
                            put(entryKey, toJsonValue(entryValue))
                        }
                }
            }

            is List<*> -> {
                // Items keep their order; each one is converted recursively.
                JSONArray().apply {
                    value.forEach { item -> put(toJsonValue(item)) }
                }
            }

            is Array<*> -> {
                JSONArray().apply {
                    value.forEach { item -> put(toJsonValue(item)) }
                }
            }

            null -> {
                // org.json drops a key put with a plain null, so the sentinel keeps null-valued
                // fields in the output.
                JSONObject.NULL
            }

            else -> {
                // Strings, numbers, booleans and other objects are handed to org.json as they are;
                // primitive arrays also land here.
                value
            }
        }
}
