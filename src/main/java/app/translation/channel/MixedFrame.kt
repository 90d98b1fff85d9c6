/*
 * Bundles one mixed audio frame's bytes and sample rate with optional left and right channel
 * frames, either of which may be null.
 */
package app.translation.channel

import app.crypto2.StringDecryptor
internal data class MixedFrame(
    val frameId: Long,
    val data: ByteArray,
    val sampleRate: Int,
    val left: MixedChannelFrame?,
    val right: MixedChannelFrame?
) {
    /**
     * Prints the byte contents element by element, because a ByteArray's default toString shows
     * only its identity.
     */
    override fun toString(): String =
        "OfflineOneToOneTtsMixedFrame(frameId=$frameId, data=${data.contentToString()}, sampleRate=$sampleRate, left=$left, right=$right)"

    companion object {
        @JvmField
        val labelOne: String = StringDecryptor.stringFog.decrypt(
            byteArrayOf(-33, -40, 2, -66),
            byteArrayOf(-77, -67, 100, -54, 98, 17, 4, -54)
        )

        @JvmField
        val labelTwo: String = StringDecryptor.stringFog.decrypt(
            byteArrayOf(126, -126, 6, -1, 98),
            byteArrayOf(12, -21, 97, -105, 22, 9, 57, -87)
        )
    }
}
