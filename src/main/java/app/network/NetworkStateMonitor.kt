/*
 * Reports the default network as a NetworkType to listener, always on the main thread. start
 * keeps a ConnectivityManager under lock, sends the current status, then registers
 * networkCallback, whose events all pass through updateType; that drops repeated statuses and
 * anything arriving while unregistered. stop clears this state before unregistering, so a later
 * start reports afresh.
 */
package app.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import app.crypto2.StringDecryptor
class NetworkStateMonitor {
    var listener: ((NetworkType) -> Unit)? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    private val lock = Any()
    private var connectivityManager: ConnectivityManager? = null
    private var registered = false
    /**
     * Null after stop, so the first status after a restart is posted even if it matches the last
     * one delivered.
     */
    private var currentType: NetworkType? = null

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            updateType(getCurrentType())
        }

        override fun onLost(network: Network) {
            updateType(getCurrentType())
        }

        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
            // Uses the capabilities handed to the callback instead of asking the manager again.
            updateType(typeOf(capabilities))
        }

        override fun onUnavailable() {
            updateType(NetworkType.UNAVAILABLE)
        }
    }

    fun start(context: Context) {
        val appContext = context.applicationContext
        val manager = appContext.getSystemService(StringDecryptor.decrypt(byteArrayOf(-102, -30, -124, 107, 81, 73, 96, -61, -113, -28, -98, 124), byteArrayOf(-7, -115, -22, 5, 52, 42, 20, -86))) as? ConnectivityManager
        // Without a manager nothing is registered; listener gets UNKNOWN once, and a later start
        // may try again.
        if (manager == null) {
            mainHandler.post { this.listener?.invoke(NetworkType.UNKNOWN) }
            return
        }
        // Checking and setting registered together means concurrent starts register the callback
        // only once.
        synchronized(lock) {
            if (registered) {
                return
            }
            connectivityManager = manager
            registered = true
        }
        updateType(getCurrentType())
        // A failed registration is swallowed and the status is read once more instead.
        runCatching {
            manager.registerDefaultNetworkCallback(networkCallback)
        }.onFailure {
            updateType(getCurrentType())
        }
    }

    fun stop() {
        // Unregistering happens outside lock; any late callback is ignored because registered is
        // already false.
        val manager = synchronized(lock) {
            if (!registered) {
                return
            }
            registered = false
            val manager = connectivityManager
            connectivityManager = null
            currentType = null
            manager
        }
        runCatching {
            manager?.unregisterNetworkCallback(networkCallback)
        }
    }

    fun getCurrentType(): NetworkType {
        val manager = synchronized(lock) { connectivityManager } ?: return NetworkType.UNKNOWN
        val activeNetwork = manager.activeNetwork
        return typeOf(manager.getNetworkCapabilities(activeNetwork))
    }

    private fun updateType(type: NetworkType) {
        // listener is read at the moment the change is accepted, and that reference is the one
        // used by the posted call.
        val listenerSnapshot = synchronized(lock) {
            // Example: statuses WIFI, WIFI, CELLULAR post only WIFI and then CELLULAR.
            if (!registered || currentType == type) {
                return
            }
            currentType = type
            listener
        }
        mainHandler.post {
            listenerSnapshot?.invoke(type)
        }
    }

    private fun typeOf(capabilities: NetworkCapabilities?): NetworkType {
        if (capabilities == null) {
            return NetworkType.UNAVAILABLE
        }
        // Null capabilities give UNAVAILABLE; the first two flags both mean WIFI and take
        // precedence over the cellular flag, and a network with none of the three gives UNKNOWN.
        val isWifi = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        val isEthernet = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        val isCellular = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
        return when {
            isWifi || isEthernet -> NetworkType.WIFI
            isCellular -> NetworkType.CELLULAR
            else -> NetworkType.UNKNOWN
        }
    }
}
