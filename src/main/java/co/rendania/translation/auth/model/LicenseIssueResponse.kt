/*
 * Response to a license request; the ID is read from either license_id or licenseId.
 */
package co.rendania.translation.auth.model

import com.google.gson.annotations.SerializedName

data class LicenseIssueResponse(
    @SerializedName("license") val license: String = "",
    @SerializedName(value = "license_id", alternate = ["licenseId"]) val licenseId: String? = null,
)
