/*
 * Gson request body that switches speech synthesis for a channel; with the defaults it turns
 * synthesis on.
 */
package co.rendania.sdk.lingcast.net.model

import com.google.gson.annotations.SerializedName
import co.rendania.sdk.common.models.SpeakerChannel

//开启合成
data class SwitchTTSReq(
    @SerializedName("channel")
    val channel: String = SpeakerChannel.LEFT.value,
    @SerializedName("tts_on")
    val tts_on: Boolean = true
){
    companion object
}
