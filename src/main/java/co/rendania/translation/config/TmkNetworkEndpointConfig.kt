package co.rendania.translation.config

/** Service base URL: the override when set, otherwise the environment's own. */
class TmkNetworkEndpointConfig(
    val environment: TmkTranslationNetworkEnvironment,
    val baseURL: String?,
) {
    val resolvedBaseURL: String
        get() = baseURL?.let { normalizeBaseURL(it) } ?: environment.baseURL

    companion object {
        /** Trims; blank gives null; otherwise ends with exactly one '/'. */
        fun normalizeBaseURL(url: String): String? {
            val trimmed = url.trim()
            if (trimmed.isEmpty()) return null
            return trimmed.trimEnd('/') + "/"
        }
    }
}
