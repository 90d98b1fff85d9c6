/*
 * Gson request body that sets a channel's synthesis speed as a float, defaulting to 1.0f.
 */
package co.rendania.sdk.lingcast.net.model

import com.google.gson.annotations.SerializedName
import co.rendania.sdk.common.models.SpeakerChannel

//切换合成速率
data class SwitchTTSSpeedReq(
    @SerializedName("channel")
    val channel: String = SpeakerChannel.LEFT.value,
    @SerializedName("speed")
    val speed: Float = 1.0f
){
    companion object
}
