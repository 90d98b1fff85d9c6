/*
 * Generic Gson envelope pairing event and kind strings and a nullable trace_id with a typed data
 * payload.
 */
package co.rendania.sdk.lingcast.net.model

import com.google.gson.annotations.SerializedName

data class BaseMessage<T>(
    @SerializedName("event")
    val event: String,
    @SerializedName("kind")
    val kind: String,
    @SerializedName("trace_id")
    val traceId: String?,
    @SerializedName("data")
    val data: T
)
