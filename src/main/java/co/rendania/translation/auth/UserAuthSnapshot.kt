/*
 * Immutable pairing of a token with online and offline auth results.
 */
package co.rendania.translation.auth

import co.rendania.translation.auth.license.OfflineCapability

/**
 * Defaults mean both results start Pending.
 */
data class UserAuthSnapshot(
    val token: String? = null,
    val onlineAuth: AuthResult = AuthResult.Pending,
    val offlineAuth: AuthResult = AuthResult.Pending,
    val offlineCapability: OfflineCapability? = null,
)
