/*
 * Gson model pairing a bubble identifier with its text, which stays mutable.
 */
package co.rendania.sdk.lingcast.net.model

import com.google.gson.annotations.SerializedName

data class MessageTextData(
    @SerializedName("bubble_id") val bubble_id: String,
    @SerializedName("text") var text: String
)
