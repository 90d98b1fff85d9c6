/*
 * Gson-mapped reply to adding a speaker, carrying connect credentials, token details and a list of
 * translations.
 */
package co.rendania.sdk.lingcast.net.model

import com.google.gson.annotations.SerializedName

data class AddSpeakerRes(
    @SerializedName("connect_token") val connect_token: String,
    @SerializedName("connect_uid") val connect_uid: String,
    @SerializedName("token_info") val token_info: TokenInfo,
    @SerializedName("translation_list") val translation_list: List<Translation>
)
