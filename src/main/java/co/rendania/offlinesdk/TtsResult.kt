/*
 * Synthesized audio bytes paired with the sample rate needed to play them.
 */
package co.rendania.offlinesdk

data class TtsResult(
    val audio: ByteArray,
    val sampleRate: Int
)
