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
    @SerializedName("connect_token") val connectToken: String = "",
    @SerializedName("connect_uid") val connectUid: String = "",
    @SerializedName("room_no") val roomNo: String = "",
    @SerializedName("region") val region: String = "",
    @SerializedName("speaker_identity_no") val speakerIdentityNo: String = "",
    @SerializedName("token_info") val tokenInfo: TokenInfo = TokenInfo(),
    @SerializedName("rtc_app_id") val rtcAppId: String = "",
    @SerializedName("translation_list") val translationList: List<TranslationItem> = emptyList(),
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
        val connectUid: String = "",
        @SerializedName("connect_token")
        val connectToken: String = "",
        @SerializedName(value = "subscribe_uid", alternate = ["subscribe_id", "subscribeId", "subscribeID"])
        val subscribeUid: String = "",
        @SerializedName("speaker_identity_no")
        val speakerIdentityNo: String = ""
    )

    /**
     * expires_in stays 0 when the reply omits it.
     */
    data class TokenInfo(
        @SerializedName("expires_in") val expiresIn: Int = 0,
        @SerializedName("token") val token: String = "",
        @SerializedName("endpoint") val endpoint: String = ""
    )

    /**
     * Unlike SpeakerItem, only the exact subscribe_uid key is read here.
     */
    data class TranslationItem(
        @SerializedName("locale") val locale: String = "",
        @SerializedName("subscribe_uid") val subscribeUid: String = ""
    )
}
