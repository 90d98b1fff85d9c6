/*
 * Request body naming the recognition and translation engines, both defaulting to empty strings.
 */
package co.rendania.sdk.lingcast.net.model

import com.google.gson.annotations.SerializedName

data class RecognizeEngineReq(
    @SerializedName("recognize_engine") val recognize_engine: String = "",
    @SerializedName("translate_engine") val translate_engine: String = ""
)
