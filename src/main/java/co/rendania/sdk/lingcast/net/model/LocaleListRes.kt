/*
 * Gson model for a locale list response, where languages nests LocaleLanguageRes entries beside
 * version and changed.
 */
package co.rendania.sdk.lingcast.net.model

import com.google.gson.annotations.SerializedName

data class LocaleListRes(
    @SerializedName("changed") val changed: Boolean = false,
    @SerializedName("version") val version: String? = null,
    @SerializedName("languages") val languages: List<LocaleLanguageRes>? = null,
)
