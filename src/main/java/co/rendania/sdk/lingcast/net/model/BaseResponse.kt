/*
 * Generic Gson wrapper holding an integer code, a message and a typed data payload.
 */
package co.rendania.sdk.lingcast.net.model

import com.google.gson.annotations.SerializedName

data class BaseResponse<T>(
    @SerializedName("code") val code: Int,
    @SerializedName("message") val message: String,
    @SerializedName("data") val data: T
)
