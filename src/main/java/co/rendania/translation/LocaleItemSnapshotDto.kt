/*
 * Gson-mapped locale entry; code and display name are null when absent from the JSON.
 */
package co.rendania.translation

import com.google.gson.annotations.SerializedName

internal data class LocaleItemSnapshotDto(
    @SerializedName("code") val code: String?,
    @SerializedName("display_name") val displayName: String?,
)
