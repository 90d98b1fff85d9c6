/*
 * Maps a create-dialog JSON reply with Gson: connection, room and region values, token info,
 * per-locale translation subscriptions and optional per-speaker entries. Every field has a
 * default, so a missing key gives an empty string, zero or an empty list.
 */
package co.rendania.sdk.lingcast.net.model

import com.google.gson.annotations.SerializedName

/**
 * speakers defaults to null, unlike translation_list, so an absent key can be told from an empty
 * array.
 */
data class CreateDialogRes(
    @SerializedName("connect_token") val connect_token: String = "",
    @SerializedName("connect_uid") val connect_uid: String = "",
    @SerializedName("room_no") val room_no: String = "",
    @SerializedName("region") val region: String = "",
    @SerializedName("speaker_identity_no") val speaker_identity_no: String = "",
    @SerializedName("token_info") val token_info: TokenInfo = TokenInfo(),
    @SerializedName("rtc_app_id") val rtc_app_id: String = "",
    @SerializedName("translation_list") val translation_list: List<TranslationItem> = emptyList(),
    @SerializedName("speakers") val speakers: List<SpeakerItem>? = null
) {

    /**
     * Alternate names apply only when parsing; serializing always writes connect_uid and
     * subscribe_uid.
     */
    data class SpeakerItem(
        // speakers[] 数组元素
        @SerializedName("channel")
        val channel: String = "",
        @SerializedName("locale")
        val locale: String = "",
        @SerializedName(value = "connect_uid", alternate = ["connectUid", "connectUID"])
        val connect_uid: String = "",
        @SerializedName("connect_token")
        val connect_token: String = "",
        @SerializedName(value = "subscribe_uid", alternate = ["subscribe_id", "subscribeId", "subscribeID"])
        val subscribe_uid: String = "",
        @SerializedName("speaker_identity_no")
        val speaker_identity_no: String = ""
    )

    /**
     * expires_in stays 0 when the reply omits it.
     */
    data class TokenInfo(
        @SerializedName("expires_in") val expires_in: Int = 0,
        @SerializedName("token") val token: String = ""
    )

    /**
     * Unlike SpeakerItem, only the exact subscribe_uid key is read here.
     */
    data class TranslationItem(
        @SerializedName("locale") val locale: String = "",
        @SerializedName("subscribe_uid") val subscribe_uid: String = ""
    )
}
