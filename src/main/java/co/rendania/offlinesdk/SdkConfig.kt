/*
 * Immutable settings: a required ASR model directory and language pair, plus optional MT and TTS
 * paths. MT and TTS are on by default.
 */
package co.rendania.offlinesdk

data class SdkConfig(
    val asrModelDir: String,
    val mtModelDir: String? = null,
    val ttsModelDir: String? = null,
    val ttsDataDir: String? = null,
    val sourceLang: String,
    val targetLang: String,
    val enableMt: Boolean = true,
    val enableTts: Boolean = true,
    val ttsSpeakerId: Int = 0,
    val ttsSpeed: Float = 1.0f,
    val translateMode: String = ""
)
