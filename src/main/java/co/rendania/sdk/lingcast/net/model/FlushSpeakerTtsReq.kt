/*
 * Request body carrying one channel string, which is sent as an empty string when unset.
 */
package co.rendania.sdk.lingcast.net.model

import com.google.gson.annotations.SerializedName

data class FlushSpeakerTtsReq(
    @SerializedName("channel") val channel: String = ""
)
