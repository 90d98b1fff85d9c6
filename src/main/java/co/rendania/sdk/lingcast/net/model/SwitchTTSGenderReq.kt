/*
 * Gson request body that sets a channel's synthesis voice gender; omitted fields take the config
 * enum defaults.
 */
package co.rendania.sdk.lingcast.net.model

import com.google.gson.annotations.SerializedName
import config.DefaultChannel
import config.DefaultGender

//切换合成音色性别
data class SwitchTTSGenderReq(
    @SerializedName("channel")
    val channel: String = DefaultChannel.Default.value,
    @SerializedName("gender")
    val gender: String = DefaultGender.Default.value
){
    /**
     * Empty companion object, so extension functions can be declared on the type itself.
     */
    companion object
}
