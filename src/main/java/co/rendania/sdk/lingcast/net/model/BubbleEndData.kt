/*
 * Gson data payload holding a single bubble_id string.
 */
package co.rendania.sdk.lingcast.net.model

import com.google.gson.annotations.SerializedName

data class BubbleEndData(
    @SerializedName("bubble_id")
    val bubbleId: String = ""
)
