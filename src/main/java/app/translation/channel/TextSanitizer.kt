/*
 * Removes every match of a shared pattern from a text. This happens only when stripping is enabled
 * and a companion source string carries one of three markers. In every other case the input text
 * is returned unchanged.
 */
package app.translation.channel

import app.crypto2.StringDecryptor
import java.util.regex.Pattern

object TextSanitizer {
    /**
     * The pattern is compiled once, when the object is first used, and is exposed to Java as a
     * plain static field.
     */
    @JvmField
    val TAG_PATTERN: Pattern = Pattern.compile(
        StringDecryptor.stringFog.decrypt(
            byteArrayOf(
                6, 81, -61, 86, -13, -33, -98, -80, 20, 82, -124, 90, -1, -60, -53, -89,
                17, 84, -118, 5, -72, -118, -61, -31, 82, 27, -125, 0, -6, -56, -51, -65,
                2, 92, -126, 23, -17, -115, -122, -93, 28, 19, -41, 84, -23, -125, -40, -28,
                82, 27, -111, 23, -90, -118, -35, -90, 16, 21, -50, 71, -31, -117, -97, -89,
                17, 83, -33, 66,
            ),
            byteArrayOf(46, 110, -1, 107, -45, -10, -74, -113),
        ),
    )

    @JvmStatic
    fun stripTags(text: String, source: String, enabled: Boolean): String {
        if (!enabled) return text
        // Only spaces are trimmed, not other whitespace.
        val trimmed = source.trim(' ')
        // The source counts as marked if its trimmed form equals one value, or starts with either
        // of two prefixes, all compared ignoring case.
        val hasMarker = trimmed.equals(
            StringDecryptor.stringFog.decrypt(
                byteArrayOf(35, 68),
                byteArrayOf(70, 42, -70, -99, 14, 42, 92, 36),
            ),
            true,
        )
            || trimmed.startsWith(
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(-27, 19, 22),
                    byteArrayOf(-128, 125, 59, -60, -114, 80, -96, 91),
                ),
                true,
            )
            || trimmed.startsWith(
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(58, -107, -1),
                    byteArrayOf(95, -5, -96, -113, 127, 65, 114, -99),
                ),
                true,
            )
        if (!hasMarker) return text

        val matcher = TAG_PATTERN.matcher(text)
        // The cheap bracket check runs before any regex search. This find() also locates the first
        // match, which is why the loop below appends before searching again.
        if (!(text.contains('<') || text.contains('>')) || !matcher.find()) return text

        val builder = StringBuilder(text.length)
        var lastIndex = 0
        // For example, if the only match spans indices 1 to 4 of "a<b>c", the loop appends "a" and
        // sets lastIndex to 4. The tail then adds "c", giving "ac".
        do {
            builder.append(text, lastIndex, matcher.start())
            lastIndex = matcher.end()
        } while (matcher.find())
        builder.append(text, lastIndex, text.length)
        return builder.toString()
    }
}
