/*
 * Pairs a source and target language string for offline licensing.
 */
package co.rendania.translation.auth.license

data class OfflineLanguagePair(
    val source: String,
    val target: String,
)
