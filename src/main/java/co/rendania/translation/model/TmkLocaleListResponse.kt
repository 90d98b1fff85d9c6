/*
 * Holds languages and flattens their locales into one list without repeated codes.
 */
package co.rendania.translation.model

/** Locale list response. */
data class TmkLocaleListResponse(
    val version: String?,
    val languages: List<TmkLocaleLanguage>,
) {
    val localeOptions: List<TmkLocaleItem>
        get() {
            val all = mutableListOf<TmkLocaleItem>()
            languages.forEach { all.addAll(it.locales) }
            val seen = mutableSetOf<String>()
            // Set.add returns false on a repeat, so each code's first locale wins.
            return all.filter { seen.add(it.code) }
        }
}
