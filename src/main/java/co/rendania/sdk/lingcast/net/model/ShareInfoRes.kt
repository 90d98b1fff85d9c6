/*
 * Holds the share response: a room join URL and a room number.
 */
package co.rendania.sdk.lingcast.net.model

import com.google.gson.annotations.SerializedName

data class ShareInfoRes(
    @SerializedName("join_url")
    val join_url: String,

    @SerializedName("room_no")
    val room_no: String,
)
