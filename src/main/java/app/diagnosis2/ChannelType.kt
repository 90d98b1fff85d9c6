/*
 * The channels of an online session (the RTM message channel and the primary RTC channel) and
 * the states each can report.
 */
package app.diagnosis2

object ChannelType {
    enum class ChannelKind {
        RTM,
        PRIMARY,
    }

    enum class ChannelState {
        CONNECTED,
        CONNECTING,
        RECONNECTING,
        FAILED,
        ACTIVE,
    }
}
