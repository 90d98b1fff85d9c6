/*
 * Kind of the default network that NetworkStateMonitor reports: WIFI (wifi or ethernet),
 * CELLULAR, UNKNOWN (none of those transports, or no ConnectivityManager) and UNAVAILABLE (no
 * network).
 */
package app.network

enum class NetworkType {
    WIFI,
    CELLULAR,
    UNKNOWN,
    UNAVAILABLE
}
