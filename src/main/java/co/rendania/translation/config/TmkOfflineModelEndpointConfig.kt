package co.rendania.translation.config

import co.rendania.translation.TmkTranslationException

/** Base URL of the offline model packages. */
object TmkOfflineModelEndpointConfig {
    fun resolveBaseURL(override: String?): String =
        // There is no default address for the packages: the host sets one.
        normalizeBaseURL(override) ?: throw TmkTranslationException(
            TmkTranslationException.ErrorCodes.INVALID_CONFIGURATION,
            "no offline model base URL set (TmkTransGlobalConfig.Builder.setOfflineModelBaseURL)"
        )

    /** Trims; null or blank gives null; otherwise ends with exactly one '/'. */
    fun normalizeBaseURL(url: String?): String? {
        val trimmed = url?.trim()
        if (trimmed.isNullOrEmpty()) return null
        return trimmed.trimEnd('/') + "/"
    }
}
