/*
 * Gson model pairing a required locale with a required subscribe_uid.
 */
package co.rendania.sdk.lingcast.net.model

import com.google.gson.annotations.SerializedName

data class Translation (
    @SerializedName("locale")
    private val locale: String,

    @SerializedName("subscribe_uid")
    private val subscribe_uid: String,
)
