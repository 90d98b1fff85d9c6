package co.rendania.translation.auth

import co.rendania.translation.auth.license.OfflineCapability

/**
 * Snapshot describing authentication results combining online + offline signals.
 */
data class AuthVerificationSummary(
    val onlineAuth: AuthResult,
    val offlineAuth: AuthResult,
    val verifiedToken: String?,
    val offlineCapability: OfflineCapability?,
    val result: Result<Unit>
)
