/*
 * Pairs a channel name with its TTS frame context and a last-frame flag.
 */
package app.translation.channel

internal data class MixedChannelFrame(
    val channel: String,
    val context: OfflineOneToOneTtsFrameContext,
    val isLast: Boolean
) {
    override fun toString(): String =
        "OfflineOneToOneTtsMixedChannelFrame(channel=$channel, context=$context, isLast=$isLast)"
}
