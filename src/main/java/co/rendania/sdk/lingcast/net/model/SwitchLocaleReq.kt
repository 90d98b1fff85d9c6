package co.rendania.sdk.lingcast.net.model

import com.google.gson.annotations.SerializedName

//切换语种
data class SwitchLocaleReq(
    @SerializedName("locale")
    val locale: String = "",
    @SerializedName("target_locale")
    val target_locale: List<String> = emptyList()
)
