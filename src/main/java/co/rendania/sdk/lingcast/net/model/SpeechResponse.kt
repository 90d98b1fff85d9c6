package co.rendania.sdk.lingcast.net.model

import com.google.gson.annotations.SerializedName

//语音合成
data class SpeechResponse(
    @SerializedName("isSuccess")
    val isSuccess: Boolean,

    @SerializedName("code")
    val code: Int = 0,

    @SerializedName("message")
    val message: String = ""
)
