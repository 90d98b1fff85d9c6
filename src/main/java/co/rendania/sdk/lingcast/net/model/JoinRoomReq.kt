/*
 * Gson serialises this request body for joining a room, and password is sent as an empty string
 * unless a caller supplies one.
 */
package co.rendania.sdk.lingcast.net.model

import com.google.gson.annotations.SerializedName

data class JoinRoomReq(
    @SerializedName("locale") private val locale: String,
    @SerializedName("password") private val password: String = ""
)
