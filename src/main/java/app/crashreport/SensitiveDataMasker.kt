/*
 * Masks parts of a string with one regex built from a decrypted pattern. Each match is replaced by
 * its first capturing group followed by three asterisks.
 */
package app.crashreport

import app.crypto2.StringDecryptor
internal object SensitiveDataMasker {

    /**
     * The pattern is decrypted and compiled once, when the object is first used. It needs at least
     * one capturing group, or maskMatch fails when it reads group 1.
     */
    private val PATTERN =
        Regex(
            StringDecryptor.stringFog.decrypt(
                byteArrayOf(
                    -115, -126, -63, -2, -83, -62, 45, -98,
                    -45, -40, -58, -77, -22, -104, 77, -41,
                    -58, -46, -40, -78, -31, -75, 123, -64,
                    -6, -43, -55, -92, -19, -106, 121, -63,
                    -36, -30, -36, -65, -16, -121, 112, -44,
                    -41, -44, -58, -93, -7, -97, 97, -63,
                    -41, -26, -9, -6, -40, -43, 123, -64,
                    -39, -56, -37, -78, -9, -125, 118, -40,
                    -64, -59, -36, -78, -9, -124, 115, -56,
                    -6, -56, -37, -78, -9, -75, 123, -64,
                    -39, -34, -57, -71, -21, -113, 113, -48,
                    -6, -55, -57, -68, -32, -124, 110, -48,
                    -54, -42, -51, -71, -7, -104, 102, -57,
                    -6, -36, -40, -89, -38, -125, 118, -40,
                    -60, -51, -40, -120, -10, -113, 113, -42,
                    -64, -55, -44, -74, -16, -98, 122, -53,
                    -41, -44, -46, -74, -15, -125, 125, -54,
                    -116, -31, -37, -3, -34, -48, 47, -7,
                    -7, -50, -126, -2, -83, -74, 48, -1,
                    -5, -31, -118, -118, -81, -74, 48, -40,
                    -126, -26, -10, -16, -40, -64, 53, -40,
                    -2, -29, -124, -117, -10, -105, 78, -7,
                    -8, -106, -127
                ),
                byteArrayOf(-91, -67, -88, -41, -123, -22, 18, -92)
            )
        )

    /**
     * Keeps group 1 and drops the rest of the match, so a match whose group 1 is "key=" becomes
     * "key=***". An optional group that did not match contributes an empty string.
     */
    private fun maskMatch(match: MatchResult): CharSequence =
        "${match.groupValues[1]}***"

    fun mask(raw: String): String = PATTERN.replace(raw, ::maskMatch)
}
