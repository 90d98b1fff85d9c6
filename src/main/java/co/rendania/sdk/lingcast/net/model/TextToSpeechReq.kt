package co.rendania.sdk.lingcast.net.model

import com.google.gson.annotations.SerializedName

//文字转语音
data class TextToSpeechReq(
    @SerializedName("text_list")
    val text_list: List<TextToSpeechItem> = emptyList()
)
