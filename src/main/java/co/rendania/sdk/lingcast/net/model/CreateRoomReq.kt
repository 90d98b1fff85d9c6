/*
 * Request body for creating a room, serialized by Gson under snake_case keys; only mode and
 * translation_locale must be supplied.
 */
package co.rendania.sdk.lingcast.net.model

import com.google.gson.annotations.SerializedName

/**
 * Fields left at their defaults are still sent as empty strings rather than omitted.
 */
data class CreateRoomReq(
    @SerializedName("mode") val mode: String,
    @SerializedName("name") val name: String = "",
    @SerializedName("password") val password: String = "",
    @SerializedName("scenario") val scenario: String = "",
    @SerializedName("room_no") val room_no: String = "",
    @SerializedName("translation_locale") val translation_locale: List<String>
)
