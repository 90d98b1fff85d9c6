/*
 * Gson parses one locale entry into this class. Unlike the other models its fields are public, and
 * missing keys become empty strings.
 */
package co.rendania.sdk.lingcast.net.model

import com.google.gson.annotations.SerializedName

data class LocaleItemRes(
    @SerializedName("display_name") val displayName: String = "",
    @SerializedName("locale_code") val code: String = ""
)
