/*
 * Holds the parsed token issue reply: the user token and its lifetime, identity, tenant and
 * region, roles, scopes and an offline flag, each keyed by its SerializedName.
 */
package co.rendania.translation.auth.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor, and a key
 * missing from the JSON keeps its default.
 */
data class AuthTokenIssueResponse(
    @SerializedName("user_token") val userToken: String = "",
    @SerializedName("expires_in") val expiresIn: Long = 0,
    @SerializedName("user_id") val userId: String = "",
    @SerializedName("tenant_id") val tenantId: String? = null,
    @SerializedName("region_id") val regionId: Int? = null,
    @SerializedName("roles") val roles: List<String> = emptyList(),
    @SerializedName("scopes") val scopes: List<String> = emptyList(),
    @SerializedName("offline_auth_enabled") val offlineAuthEnabled: Boolean = false
)
