/*
 * Speech synthesis settings for one language; speaker defaults to 0 and speed to 1.0.
 */
package co.rendania.offlinesdk

data class TtsConfig(
    val ttsModelDir: String,
    val ttsDataDir: String? = null,
    val lang: String,
    val speakerId: Int = 0,
    val speed: Float = 1.0f
)
