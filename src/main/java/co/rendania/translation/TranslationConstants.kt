package co.rendania.translation

import app.crypto2.normalizeKey

object TranslationConstants {
    /** Where a locale list comes from: the online list or the offline (local engine) list. */
    enum class LocaleFetchSource {
        ONLINE,
        LOCAL;

        /** Key of this source's cached list for one service base URL. */
        fun cacheKey(baseUrl: String): String = name + "_" + normalizeKey(baseUrl)
    }
}
