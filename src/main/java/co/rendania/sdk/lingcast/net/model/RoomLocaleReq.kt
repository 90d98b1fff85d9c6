/*
 * Request body for setting a room's locales, with an optional single locale plus source and target
 * lists; create builds one from raw lists.
 */
package co.rendania.sdk.lingcast.net.model

import com.google.gson.annotations.SerializedName

data class RoomLocaleReq(
    @SerializedName("locale") val locale: String? = null,
    @SerializedName("source_locales") val source_locales: List<String> = emptyList(),
    @SerializedName("target_locale") val target_locale: List<String> = emptyList()
) {
    companion object {
        // Trims entries, drops empty ones and removes duplicates while keeping order
        fun create(sources: List<String>, targets: List<String>): RoomLocaleReq {
            // Trimming runs before filtering, so whitespace-only entries are dropped too; for
            // example [" en", "en", " "] becomes ["en"].
            val ss = sources.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
            val ts = targets.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
            return RoomLocaleReq(
                locale = null,
                source_locales = ss,
                target_locale = ts
            )
        }
    }
}
