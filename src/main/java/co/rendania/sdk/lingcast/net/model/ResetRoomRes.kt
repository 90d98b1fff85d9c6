/*
 * Gson model for a room reset response carrying the room number.
 */
package co.rendania.sdk.lingcast.net.model

import com.google.gson.annotations.SerializedName

data class ResetRoomRes(
    @SerializedName("room_no") val room_no: String
)
