/*
 * Room details Gson parses from a create-room response: room number, password, scenario and
 * translation locales.
 */
package co.rendania.sdk.lingcast.net.model

import com.google.gson.annotations.SerializedName

data class CreateRoomRes(
    @SerializedName("password") val password: String,
    @SerializedName("room_no") val room_no: String,
    @SerializedName("scenario") val scenario: String,
    @SerializedName("translation_locale") val translation_locale: List<String>
)
