/*
 * Gson-mapped manifest holding a format version, a base URL and package entries keyed by string.
 */
package co.rendania.translation.offlinemodel

import com.google.gson.annotations.SerializedName

internal data class TmkOfflineModelManifest(
    @SerializedName("manifestVersion") val manifestVersion: Int = 1,
    @SerializedName("baseURL") val baseURL: String = "",
    @SerializedName("packages") val packages: Map<String, TmkOfflineModelManifestEntry> = LinkedHashMap(),
)
