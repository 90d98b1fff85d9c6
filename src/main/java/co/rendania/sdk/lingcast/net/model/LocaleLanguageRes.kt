/*
 * Gson model for one language in a locale list response, mapping snake_case JSON keys onto fields.
 */
package co.rendania.sdk.lingcast.net.model

import com.google.gson.annotations.SerializedName

data class LocaleLanguageRes(
    @SerializedName("display_name") val displayName: String = "",
    @SerializedName("language_code") val code: String = "",
    @SerializedName("locales") val locales: List<LocaleItemRes>? = null
)
