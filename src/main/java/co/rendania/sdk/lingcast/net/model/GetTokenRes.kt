/*
 * Gson maps the token response onto these properties by their @SerializedName keys. Every property
 * has a default, so Kotlin also generates a no-argument constructor, and any key missing from the
 * JSON keeps its default.
 */
package co.rendania.sdk.lingcast.net.model

import com.google.gson.annotations.SerializedName

data class GetTokenRes(
    @SerializedName("user_token") private val user_token: String = "",
    @SerializedName("expires_in") private val expires_in: Long = 0L,
    @SerializedName("user_id") private val user_id: String = "",
    @SerializedName("tenant_id") private val tenant_id: String = "",
    @SerializedName("region_id") private val region_id: Int = 0,
    @SerializedName("app_package_name") private val app_package_name: String = "",
    @SerializedName("offline_auth_enabled") private val offline_auth_enabled: Boolean = false,
    @SerializedName("roles") private val roles: List<String> = emptyList(),
    @SerializedName("scopes") private val scopes: List<String> = emptyList(),
    @SerializedName("sdk_auth") private val sdk_auth: SdkAuth? = null
) {
    /**
     * Parsed from the sdk_auth object. It stays null on the parent when that key is absent, and
     * its own missing keys become zero or empty strings.
     */
    data class SdkAuth(
        @SerializedName("time_ms") private val time_ms: Long = 0L,
        @SerializedName("encrypted_content") private val encrypted_content: String = "",
        @SerializedName("key_version") private val key_version: String = ""
    )
}
