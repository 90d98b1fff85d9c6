/*
 * Models the JSON body of a token issue request: a device identity with its profile, an app
 * binding and two optional IDs, each keyed by its SerializedName.
 */
package co.rendania.translation.auth.model

import com.google.gson.annotations.SerializedName

/**
 * externalUserId and installId default to null, and Gson leaves null fields out of the JSON unless
 * it is configured to serialize them.
 */
data class AuthTokenIssueRequest(
    @SerializedName("device") val device: Device,
    @SerializedName("app_binding") val appBinding: AppBinding,
    @SerializedName("external_user_id") val externalUserId: String? = null,
    @SerializedName("install_id") val installId: String? = null
) {
    /**
     * The key thumbprint and vendor-scoped ID hash are required, while Profile only describes the
     * device.
     */
    data class Device(
        @SerializedName("key_thumbprint") val keyThumbprint: String,
        @SerializedName("vendor_scoped_id_hash") val vendorScopedIdHash: String,
        @SerializedName("profile") val profile: Profile
    ) {
        data class Profile(
            @SerializedName("platform") val platform: String,
            @SerializedName("model") val model: String,
            @SerializedName("os_version") val osVersion: String,
            @SerializedName("app_version") val appVersion: String
        )
    }

    data class AppBinding(
        @SerializedName("platform") val platform: String,
        @SerializedName("bundle_identifier") val bundleIdentifier: String
    )
}
