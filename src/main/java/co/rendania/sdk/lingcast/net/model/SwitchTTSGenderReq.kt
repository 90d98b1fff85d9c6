/*
 * Gson request body that sets a channel's synthesis voice gender; omitted fields take the config
 * enum defaults.
 */
package co.rendania.sdk.lingcast.net.model

import com.google.gson.annotations.SerializedName
import co.rendania.sdk.common.models.SpeakerChannel
import co.rendania.sdk.common.models.SpeakerGender

//切换合成音色性别
data class SwitchTTSGenderReq(
    @SerializedName("channel")
    val channel: String = SpeakerChannel.LEFT.value,
    @SerializedName("gender")
    val gender: String = SpeakerGender.MALE.value
){
    /**
     * Empty companion object, so extension functions can be declared on the type itself.
     */
    companion object
}
