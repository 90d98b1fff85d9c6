package co.rendania.sdk.lingcast.net.model

import com.google.gson.annotations.SerializedName

/**
 * 描述: Speaker 类型 locale 必要参数
 */
data class AddSpeakerReq(
    @SerializedName("locale")
    val locale: String,
    @SerializedName("cloud_recording_enabled")
    var cloud_recording_enabled: Boolean = false,
    @SerializedName("translation_threshold")
    var translation_threshold: Int = 20
)
