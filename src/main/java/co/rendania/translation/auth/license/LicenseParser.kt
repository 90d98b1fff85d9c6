/*
 * Turns a license JSON document into a ParsedOfflineLicense. Every field name, prefix and
 * separator it looks for is produced at run time by StringDecryptor.stringFog.decrypt from paired byte
 * arrays rather than written as a literal. parseLicense reads an optional expiry instant and an
 * optional array of limitation objects. From each limitation it takes a prefixed language pair and
 * a list of model ids, then reads two raw string fields. It passes both halves of each pair
 * through normalizeCode before storing it. The object keeps no state, so each call depends only on
 * its argument.
 */
package co.rendania.translation.auth.license

import com.google.gson.JsonParser
import app.crypto2.StringDecryptor
import java.time.Instant

object LicenseParser {

    /**
     * Malformed JSON makes JsonParser throw, and a root that is not an object makes asJsonObject
     * throw, so the caller gets an exception and no partial license.
     */
    internal fun parseLicense(json: String): ParsedOfflineLicense {
        val root = JsonParser.parseString(json).asJsonObject
        // Must be an ISO-8601 instant that Instant.parse accepts, or parsing throws. epochSecond
        // drops any fraction, so 1.9 seconds past the epoch becomes 1. A missing or blank value
        // gives null.
        val expiresAtUnix = root
            .get(
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(10, 69, 49, 85, 127, -120, 51, -125, 14, 73),
                    byteArrayOf(111, 61, 65, 60, 13, -19, 64, -36),
                )
            )
            ?.asString
            ?.takeIf { it.isNotBlank() }
            ?.let(Instant::parse)
            ?.epochSecond

        // Linked sets keep first-seen order and silently drop repeats, so two limitations naming
        // the same pair or model id contribute it once.
        val languagePairs = linkedSetOf<OfflineLanguagePair>()
        val includedModelIds = linkedSetOf<String>()
        // An absent array yields null, so the loop is skipped and both sets stay empty. Each
        // element must be a JSON object, or asJsonObject throws.
        root.getAsJsonArray(
            StringDecryptor.stringFog.decrypt(
                byteArrayOf(17, 82, -23, 37, -26, -126, -115, 102, 17, 82, -23, 19, -31, -115, -121, 123, 17, 79),
                byteArrayOf(116, 60, -99, 76, -110, -18, -24, 11),
            )
        )?.forEach { element ->
            val limitation = element.asJsonObject
            // Null when the limitation has no such field; such limitations still contribute their
            // model ids below.
            val languagePair = limitation
                .get(
                    StringDecryptor.stringFog.decrypt(
                        byteArrayOf(-6, -59, -110, 98, 1, -55, -105, -110),
                        byteArrayOf(-119, -90, -3, 18, 100, -106, -2, -10),
                    )
                )
                ?.asString
            if (languagePair != null) {
                val prefix = StringDecryptor.stringFog.decrypt(
                    byteArrayOf(101, -34, -117, -116, 100, -36, 70, 77, 56),
                    byteArrayOf(22, -20, -8, -45, 20, -67, 47, 63),
                )
                // Values without the expected prefix are ignored without error.
                if (languagePair.startsWith(prefix)) {
                    // The pair must contain the separator exactly once. With no separator, split
                    // returns one part; with two separators it returns three. Either way the size
                    // check fails and the entry is skipped.
                    val parts = languagePair
                        .removePrefix(prefix)
                        .split(
                            StringDecryptor.stringFog.decrypt(
                                byteArrayOf(-71),
                                byteArrayOf(-105, 10, -58, 82, 93, -126, 37, -122),
                            )
                        )
                    // Both halves pass through normalizeCode, so equal pairs written in short and
                    // full form collapse to one set entry.
                    if (parts.size == 2) {
                        languagePairs += OfflineLanguagePair(
                            source = normalizeCode(parts[0]),
                            target = normalizeCode(parts[1]),
                        )
                    }
                }
            }
            // Model ids are collected from every limitation, whether or not its language pair was
            // accepted; blank ids are dropped.
            limitation
                .getAsJsonArray(
                    StringDecryptor.stringFog.decrypt(
                        byteArrayOf(-46, 63, 115, 51, 125, -43, -118, -112, -28, 60, 127, 59, 109, -35, -80, -99, -33, 34),
                        byteArrayOf(-69, 81, 16, 95, 8, -79, -17, -12),
                    )
                )
                ?.forEach { modelIdElement ->
                    modelIdElement.asString?.takeIf { it.isNotBlank() }?.let(includedModelIds::add)
                }
        }
        // Unlike the expiry above, this value is kept as the raw string and is never parsed as a
        // time.
        val firstExpiresLocal = root
            .get(
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(-92, 18, -35, 82, -28, 67, -5, -103, -89, 25, -43, 82, -41, 106, -4, -98, -70, 20, -42, 89),
                    byteArrayOf(-55, 125, -71, 55, -120, 28, -103, -20),
                )
            )
            ?.asString
            ?.takeIf { it.isNotBlank() }
        // Falls back to a second field when the first is missing or blank.
        val maxOfflineDays = root
            .get(
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(-13, -88, 52, -72, 33, -14, 39, -6, -10, -91),
                    byteArrayOf(-97, -63, 87, -35, 79, -127, 66, -91),
                )
            )
            ?.asString
            ?.takeIf { it.isNotBlank() }
            ?: root
                .get(
                    StringDecryptor.stringFog.decrypt(
                        byteArrayOf(-55, -111, -78, 96, 96, 112, 108, 59, -63),
                        byteArrayOf(-91, -8, -47, 5, 14, 3, 9, 114),
                    )
                )
                ?.asString
                ?.takeIf { it.isNotBlank() }
        // The linked sets are handed over directly, so callers see the insertion order built
        // above.
        return ParsedOfflineLicense(
            languagePairs = languagePairs,
            includedModelIds = includedModelIds,
            expiresAtEpochSec = expiresAtUnix,
            modelBundleVersion = firstExpiresLocal,
            licenseId = maxOfflineDays,
        )
    }

    // Maps a language code from the license to its full form; unknown codes are returned unchanged.
    fun normalizeCode(code: String): String = when (code) {
        // Branches are tested top to bottom by exact, case-sensitive string equality, and the
        // first match wins. Each test decrypts its value again on every call.
        StringDecryptor.stringFog.decrypt(
            byteArrayOf(-53, -123),
            byteArrayOf(-81, -32, 92, -21, -21, -30, -59, -38),
        ) -> StringDecryptor.stringFog.decrypt(
            byteArrayOf(-69, 96, -93, 31, -27),
            byteArrayOf(-33, 5, -114, 91, -96, 83, 95, -91),
        )
        StringDecryptor.stringFog.decrypt(
            byteArrayOf(125, 8),
            byteArrayOf(24, 102, -36, 120, -23, 121, -98, 58),
        ) -> StringDecryptor.stringFog.decrypt(
            byteArrayOf(15, -46, 106, -55, -79),
            byteArrayOf(106, -68, 71, -100, -30, -51, -92, 16),
        )
        StringDecryptor.stringFog.decrypt(
            byteArrayOf(123, 55),
            byteArrayOf(30, 68, -116, -104, 6, -27, -35, -18),
        ) -> StringDecryptor.stringFog.decrypt(
            byteArrayOf(-58, 54, -5, -88, -10),
            byteArrayOf(-93, 69, -42, -19, -91, -4, -54, -120),
        )
        StringDecryptor.stringFog.decrypt(
            byteArrayOf(18, 38),
            byteArrayOf(116, 84, 19, 100, 107, 20, -84, 25),
        ) -> StringDecryptor.stringFog.decrypt(
            byteArrayOf(-68, 38, -124, -7, -85),
            byteArrayOf(-38, 84, -87, -65, -7, -82, 113, -104),
        )
        StringDecryptor.stringFog.decrypt(
            byteArrayOf(-8, -77),
            byteArrayOf(-111, -57, -25, 53, -49, -102, -8, -62),
        ) -> StringDecryptor.stringFog.decrypt(
            byteArrayOf(-76, -83, 33, -5, 42),
            byteArrayOf(-35, -39, 12, -78, 126, 92, 13, 0),
        )
        StringDecryptor.stringFog.decrypt(
            byteArrayOf(118, 51),
            byteArrayOf(28, 82, -27, 102, -16, -108, -31, -116),
        ) -> StringDecryptor.stringFog.decrypt(
            byteArrayOf(-3, 42, -76, -91, -36),
            byteArrayOf(-105, 75, -103, -17, -116, 32, 103, -51),
        )
        StringDecryptor.stringFog.decrypt(
            byteArrayOf(91, 53),
            byteArrayOf(48, 90, -70, 109, -87, 19, 58, 26),
        ) -> StringDecryptor.stringFog.decrypt(
            byteArrayOf(-99, -62, -58, -41, -68),
            byteArrayOf(-10, -83, -21, -100, -18, 104, 122, -115),
        )
        // This is the last mapped code; anything else, including an empty string, falls to else
        // and is returned as given.
        StringDecryptor.stringFog.decrypt(
            byteArrayOf(-108, -100),
            byteArrayOf(-18, -12, 104, 106, 15, 119, -16, 42),
        ) -> StringDecryptor.stringFog.decrypt(
            byteArrayOf(-83, 101, 65, -78, 0),
            byteArrayOf(-41, 13, 108, -15, 78, -36, 42, 44),
        )
        else -> code
    }
}
