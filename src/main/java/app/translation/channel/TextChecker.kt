/*
 * A single pass over code points decides whether a string holds punctuation and nothing else that
 * counts, with no state kept between calls.
 */
package app.translation.channel

/**
 * 检测文本是否只由标点组成：忽略空白、控制/格式字符和变体选择符，
 * 其余字符全为标点且至少有一个时返回 true。
 */
internal object TextChecker {
    @JvmStatic
    fun isPunctuationOnly(text: String): Boolean {
        var i = 0
        var hasPunctuation = false
        while (i < text.length) {
            val cp = text.codePointAt(i)
            // Stepping by charCount keeps surrogate pairs together, so supplementary characters
            // are checked whole.
            i += Character.charCount(cp)

            val type = Character.getType(cp)
            if (Character.isWhitespace(cp) || Character.isSpaceChar(cp)) {
                continue
            }
            if (type == Character.FORMAT.toInt() || type == Character.CONTROL.toInt()) {
                continue
            }
            if (cp in 0xFE00..0xFE0F || cp in 0xE0100..0xE01EF) {
                continue
            }
            // Any other character ends the loop at once with false: "?!" gives true, "a?" gives
            // false, and an empty or all-space string gives false.
            when (Character.getType(cp)) {
                Character.INITIAL_QUOTE_PUNCTUATION.toInt(),
                Character.FINAL_QUOTE_PUNCTUATION.toInt(),
                Character.DASH_PUNCTUATION.toInt(),
                Character.START_PUNCTUATION.toInt(),
                Character.END_PUNCTUATION.toInt(),
                Character.CONNECTOR_PUNCTUATION.toInt(),
                Character.OTHER_PUNCTUATION.toInt() -> hasPunctuation = true
                else -> return false
            }
        }
        return hasPunctuation
    }
}
