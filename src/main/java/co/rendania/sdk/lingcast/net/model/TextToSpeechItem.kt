/*
 * One locale-tagged text entry, carried in TextToSpeechReq's text_list for synthesis.
 */
package co.rendania.sdk.lingcast.net.model

import com.google.gson.annotations.SerializedName

data class TextToSpeechItem(
    @SerializedName("locale")
    val locale: String = "",
    @SerializedName("text")
    val text: String = ""
)
