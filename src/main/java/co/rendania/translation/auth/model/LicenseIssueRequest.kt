/*
 * Request body for issuing a license; Gson writes each property under its annotated snake_case
 * key.
 */
package co.rendania.translation.auth.model

import com.google.gson.annotations.SerializedName

data class LicenseIssueRequest(
    @SerializedName("device_public_key") val devicePublicKey: String,
    @SerializedName("app_binding") val appBinding: AuthTokenIssueRequest.AppBinding,
    @SerializedName("model_bundle_version") val modelBundleVersion: String,
)
