/*
 * Immutable record of a session's token, identity, grants and the request values that produced it.
 */
package co.rendania.translation.auth

/**
 * All fields default, so a no-argument instance is possible.
 */
data class PersistedOidcSession(
    val userToken: String = "",
    val expiresIn: Long = 0L,
    val userId: String = "",
    val tenantId: String? = null,
    val regionId: Int? = null,
    val roles: List<String> = emptyList(),
    val scopes: List<String> = emptyList(),
    val offlineAuthEnabled: Boolean = false,
    val clientId: String = "",
    val packageName: String = "",
    val requestTenantId: String = "",
    val requestExternalUserId: String = "",
    val requestInstallId: String = "",
    val issuedAt: Long = 0L,
)
