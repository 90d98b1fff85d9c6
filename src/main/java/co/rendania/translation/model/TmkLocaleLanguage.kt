package co.rendania.translation.model

/** Locale language grouping. */
data class TmkLocaleLanguage(
    val code: String,
    val displayName: String,
    val locales: List<TmkLocaleItem>,
)
