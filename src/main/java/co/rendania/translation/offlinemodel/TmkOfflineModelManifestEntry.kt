/*
 * Gson-mapped manifest entry pairing a package's version string with a downloadedAt value stored
 * as a Long.
 */
package co.rendania.translation.offlinemodel

import com.google.gson.annotations.SerializedName

internal data class TmkOfflineModelManifestEntry(
    @SerializedName("version") val version: String,
    @SerializedName("downloadedAt") val downloadedAt: Long,
)
