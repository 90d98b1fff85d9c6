/*
 * Connection state of the system network as a channel sees it; value is the text written to the
 * workflow log.
 */
package app.network

enum class NetworkStatus(val value: String) {
    CONNECTED("connected"),
    DISCONNECTED("disconnected"),
    RECONNECTING("reconnecting"),
    RECONNECTED("reconnected")
}
