/*
 * Holds one translation bubble's ids, channel, language pair, source and translated text, and end
 * flag as an immutable value.
 */
package co.rendania.translation.model

/**
 * Every field has a default, so a no-argument instance is valid, and the two Long fields start as
 * null rather than zero.
 */
data class BubbleRowData(
    val sessionId: String = "",
    val bubbleId: String = "",
    val originalBubbleId: String = "",
    val channel: String = "",
    val sourceLangCode: String = "",
    val targetLangCode: String = "",
    val sourceText: String = "",
    val translatedText: String = "",
    val isBubbleEnded: Boolean = false,
    val bOffset: Long? = null,
    val bDuration: Long? = null
)
