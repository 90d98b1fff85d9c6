/*
 * Token request body: signature, sn_code and timestamp are all required and serialized as strings.
 */
package co.rendania.sdk.lingcast.net.model

import com.google.gson.annotations.SerializedName

data class GetTokenReq(
    @SerializedName("signature") val signature: String,
    @SerializedName("sn_code") val sn_code: String,
    @SerializedName("timestamp") val timestamp: String
)
