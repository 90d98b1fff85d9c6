/*
 * Holds the possible channel states: idle, active, pushed with a channel string, and closed.
 */
package app.translation.channel

internal object ChannelStates {
    sealed class ChannelState {
        object IdleChannel : ChannelState()
        object ActiveChannel : ChannelState()
        data class PushedChannel(val channel: String) : ChannelState()
        object ClosedChannel : ChannelState()
    }
}
