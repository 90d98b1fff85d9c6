/*
 * Gson request body carrying one translate_engine name, empty by default.
 */
package co.rendania.sdk.lingcast.net.model

import com.google.gson.annotations.SerializedName

data class TranslateEngineReq (
    @SerializedName("translate_engine")
    private val translate_engine: String = ""
)
