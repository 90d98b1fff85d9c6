package co.rendania.translation.model

/** Locale item. */
data class TmkLocaleItem(
    val code: String,
    val displayName: String,
)
