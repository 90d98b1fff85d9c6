/*
 * Keeps the current UserAuthSnapshot in one atomic reference; each update copies it, changing only
 * its own fields.
 */
package co.rendania.translation.auth

import co.rendania.translation.auth.license.OfflineCapability
import java.util.concurrent.atomic.AtomicReference

@PublishedApi
internal class AuthStateHolder {
    @JvmField
    val state = AtomicReference(UserAuthSnapshot())

    /**
     * Token and online result change together in one atomic step.
     */
    fun updateOnlineAuth(onlineAuth: AuthResult, token: String?) {
        state.updateAndGet { it.copy(token = token, onlineAuth = onlineAuth) }
    }

    fun updateOfflineAuth(offlineAuth: AuthResult, offlineCapability: OfflineCapability?) {
        state.updateAndGet { it.copy(offlineAuth = offlineAuth, offlineCapability = offlineCapability) }
    }

    /**
     * Leaves both auth results untouched.
     */
    fun updateToken(token: String) {
        state.updateAndGet { it.copy(token = token) }
    }
}
