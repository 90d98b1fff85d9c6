/*
 * Gson model that pairs a token with its expires_in, which is held as a String.
 */
package co.rendania.sdk.lingcast.net.model

import com.google.gson.annotations.SerializedName

data class TokenInfo(
    @SerializedName("expires_in")
    val expires_in: String,
    @SerializedName("token")
    val token: String
)
