/*
 * Gson fills this room-join reply. No property has a default, so no no-argument constructor
 * exists, and a key missing from the JSON can leave its field null.
 */
package co.rendania.sdk.lingcast.net.model

import com.google.gson.annotations.SerializedName

data class JoinRoomRes(
    @SerializedName("connect_token") private val connect_token: String,
    @SerializedName("connect_uid") private val connect_uid: String,
    @SerializedName("notification_subscribe_uid") private val notification_subscribe_uid: String,
    @SerializedName("translation_list") private val translation_list: List<Translation>
)
