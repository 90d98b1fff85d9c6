/*
 * The kinds of channel request the SDK keeps one slot for (channel, room, pending creations and
 * telemetry in SlotRegistry). The room creation and the audio trace sessions share one slot.
 */
package app.cancel

enum class ChannelRequest {
    VAD_SIGNAL_SPLIT_STREAM_API,
}

/** The slot that room creation installs its room and telemetry session in. */
internal val RoomChannelKey: ChannelRequest = ChannelRequest.VAD_SIGNAL_SPLIT_STREAM_API
