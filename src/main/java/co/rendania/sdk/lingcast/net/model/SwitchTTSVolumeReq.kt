/*
 * Gson request body that sets a channel's synthesis volume as an integer, defaulting to 50.
 */
package co.rendania.sdk.lingcast.net.model

import com.google.gson.annotations.SerializedName
import co.rendania.sdk.common.models.SpeakerChannel

//设置合成音量
data class SwitchTTSVolumeReq(
    @SerializedName("channel")
    val channel: String = SpeakerChannel.LEFT.value,

    @SerializedName("volume")
    val volume: Int = 50
){
    companion object
}
