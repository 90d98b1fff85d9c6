/*
 * Gson-mapped language entry that nests its locale entries; every field is null when the JSON
 * omits it.
 */
package co.rendania.translation

import com.google.gson.annotations.SerializedName

internal data class LocaleLanguageSnapshotDto(
    @SerializedName("code") val code: String?,
    @SerializedName("display_name") val displayName: String?,
    @SerializedName("locales") val locales: List<LocaleItemSnapshotDto>?,
)
