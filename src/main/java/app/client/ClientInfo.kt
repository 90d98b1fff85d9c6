/*
 * The client project the SDK runs as, which the online engine and UrlConfig.setUrl are given.
 * clientInfo is the one in use.
 */
package app.client

enum class ClientInfo {
    DEFAULT;

    companion object {
        @JvmStatic
        val clientInfo: ClientInfo get() = DEFAULT
    }
}
