/*
 * Wraps a TmkLocaleListResponse with a nullable version string and a savedAt number, read and
 * written by Gson under these JSON names.
 */
package co.rendania.translation

import co.rendania.translation.model.TmkLocaleListResponse

import com.google.gson.annotations.SerializedName

internal data class LocaleListSnapshot(
    @SerializedName("version") val version: String?,
    @SerializedName("response") val response: TmkLocaleListResponse,
    @SerializedName("savedAt") val savedAt: Long,
)
