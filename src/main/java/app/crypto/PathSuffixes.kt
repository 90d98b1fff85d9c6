/*
 * Derives the output file name by replacing one of two recognised trailing suffixes, or by
 * appending the official one. The two suffix checks in normalizeSuffix are case-insensitive and
 * run in a fixed order. renameWithSuffix only builds a new File object next to the original and
 * does not touch the disk.
 */
package app.crypto

import app.crypto2.StringDecryptor
import java.io.File

internal object PathSuffixes {
    val officialSuffix = StringDecryptor.stringFog.decrypt(
        byteArrayOf(53, -80, 73, -21, 17),
        byteArrayOf(27, -60, 37, -124, 118, -69, 6, 36),
    )
    val hostSuffix = StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf())

    /**
     * Compiled once, case-insensitively, when the object is first initialized.
     */
    private val ambiguousSuffixRegex = Regex(
        StringDecryptor.stringFog.decrypt(
            byteArrayOf(9, -94, -32, -125, -91, -114, 41, -102, 64, -11, -56, -35, -18, -105, 108, -87, 9, -43, -40, -122),
            byteArrayOf(39, -119, -68, -83, -115, -6, 69, -11),
        ),
        RegexOption.IGNORE_CASE,
    )

    /** Swaps a known four-character suffix for its replacement, or appends the official suffix. */
    fun normalizeSuffix(basename: String): String = when {
        // This check runs first, so a name matching it never reaches the second check. dropLast(4)
        // always removes exactly four characters.
        basename.endsWith(
            StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf(-3, 101, -19, 62, 15, -30, 40, -39)),
            ignoreCase = true,
        ) -> basename.dropLast(4) + officialSuffix
        basename.endsWith(
            StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf(-47, 100, 69, -16, -57, 124, 95, 59)),
            ignoreCase = true,
        ) -> basename.dropLast(4) + hostSuffix
        else -> basename + officialSuffix
    }

    /**
     * When the file has no parent directory, parentFile is null and the result is a bare relative
     * name.
     */
    fun renameWithSuffix(file: File): File =
        File(file.parentFile, normalizeSuffix(file.name))
}
