package co.rendania.translation.config

/** Base URL of the offline model packages. */
object TmkOfflineModelEndpointConfig {
    fun resolveBaseURL(override: String?): String =
        normalizeBaseURL(override) ?: TODO("#6: default offline model base URL")

    /** Trims; null or blank gives null; otherwise ends with exactly one '/'. */
    fun normalizeBaseURL(url: String?): String? {
        val trimmed = url?.trim()
        if (trimmed.isNullOrEmpty()) return null
        return trimmed.trimEnd('/') + "/"
    }
}
