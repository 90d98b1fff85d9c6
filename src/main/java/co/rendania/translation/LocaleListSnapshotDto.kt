/*
 * Flat JSON form of a locale list, holding version, language entries and saved_at, tagged with a
 * schema number.
 */
package co.rendania.translation

import com.google.gson.annotations.SerializedName

internal data class LocaleListSnapshotDto(
    @SerializedName("schema_version") val schemaVersion: Int = 1,
    @SerializedName("version") val version: String?,
    @SerializedName("languages") val languages: List<LocaleLanguageSnapshotDto>?,
    @SerializedName("saved_at") val savedAt: Long,
)
