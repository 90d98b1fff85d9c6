/*
 * Normalizes a string by trimming it, keeping the text before the first of two delimiters, and
 * lowercasing the result.
 */
package app.hash

import app.crypto2.StringDecryptor

object TextNormalizer {
    @JvmStatic
    fun normalize(s: String): String {
        // 去首尾空格
        val trimmed = s.trim()
        // 按两个分隔符拆分
        val parts = trimmed.split(
            StringDecryptor.stringFog.decrypt(byteArrayOf(-64), byteArrayOf(-19, -37, -93, 115, 4, 118, 112, -122)),
            StringDecryptor.stringFog.decrypt(byteArrayOf(48), byteArrayOf(111, 91, 21, -95, -16, -4, 93, -93))
        )
        // 取第一段转换为小写；没有第一段时整个字符串转换为小写
        val head = parts.firstOrNull()
        return head?.lowercase() ?: trimmed.lowercase()
    }
}
