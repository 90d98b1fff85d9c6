/*
 * Identifies a connection by channel id and uid, compared by value.
 */
package app.net

data class RtcConnectionId(
    val channelId: String,
    val uid: Int,
)
