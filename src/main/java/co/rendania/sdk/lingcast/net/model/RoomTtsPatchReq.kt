/*
 * Builds the Gson request body for updating room TTS settings. The body is a list of per-channel
 * updates. fromSpeakers fills only channel and gender from each speaker and leaves flush, speed
 * and volume null.
 */
package co.rendania.sdk.lingcast.net.model

import co.rendania.sdk.common.models.TmkSpeaker
import com.google.gson.annotations.SerializedName

/**
 * Room TTS 配置更新请求。
 */
data class RoomTtsPatchReq(
    @SerializedName("updates")
    val updates: List<Update> = emptyList()
) {
    data class Update(
        @SerializedName("channel") val channel: String,
        @SerializedName("gender") val gender: String? = null,
        @SerializedName("flush") val flush: Boolean? = null,
        @SerializedName("speed") val speed: Float? = null,
        @SerializedName("volume") val volume: Float? = null,
    )

    companion object {
        /**
         * Keeps input order and duplicates, one update per speaker. An empty list yields an empty
         * updates array.
         */
        fun fromSpeakers(list: List<TmkSpeaker>): RoomTtsPatchReq {
            return RoomTtsPatchReq(list.map { sp ->
                Update(
                    channel = sp.channel.value,
                    gender = sp.gender.value
                )
            })
        }
    }
}
