/*
 * Body for calls with no real payload; Gson sends only an empty placeholder key.
 */
package co.rendania.sdk.lingcast.net.model

import com.google.gson.annotations.SerializedName

data class Empty(
    @SerializedName("placeholder") val placeholder: String = ""
)
