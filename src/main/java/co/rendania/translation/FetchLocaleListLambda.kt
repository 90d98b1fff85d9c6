/*
 * Loads a locale list for one fetch source by first reading the last stored snapshot for that
 * source and base URL, then asking the repository to fetch with a version hint and that snapshot
 * as fallback. A result with languages is persisted and returned. An empty result falls back to
 * the stored response, and otherwise gets one retry with no version and no fallback.
 */
package co.rendania.translation

import co.rendania.translation.model.TmkLocaleListResponse
import kotlinx.coroutines.CoroutineScope
import app.crypto2.GsonSerializer as GsonLocaleCache
import app.crypto2.toSnapshot
import app.storage.MmkvStore as LocaleListPreferences

internal class FetchLocaleListLambda(
    val source: TranslationConstants.LocaleFetchSource,
    val repository: LocaleListRepository,
    val requestedVersion: String?,
) : (suspend (CoroutineScope) -> TmkLocaleListResponse) {

    override suspend fun invoke(scope: CoroutineScope): TmkLocaleListResponse {
        val key = source.cacheKey(repository.baseUrlSupplier())
        // The cast is outside the try, so it needs the repository's cache to be a GsonLocaleCache
        // to reach its gson instance.
        val cache = repository.cache as GsonLocaleCache
        // Read the stored DTO first; fall back to a plain snapshot only if it still has languages
        val cachedSnapshot = try {
            val raw = LocaleListPreferences.getString(key, "")
            if (raw.isEmpty()) {
                null
            } else {
                // Parse as the DTO written by saveSnapshot first, then as a plain snapshot kept
                // only if non-empty; any parse exception makes the cache count as absent.
                cache.gson.fromJson(raw, LocaleListSnapshotDto::class.java)
                    ?.let { toSnapshot(it) }
                    ?: cache.gson.fromJson(raw, LocaleListSnapshot::class.java)
                        ?.takeIf { it.response.languages.isNotEmpty() }
            }
        } catch (e: Exception) {
            null
        }
        val reusableSnapshot = cachedSnapshot?.takeIf { repository.hasLanguages(it.response) }
        val effectiveRequestedVersion = requestedVersion
            ?.trim()
            ?.takeIf(String::isNotEmpty)
        // A blank requested version like "  " counts as absent, so the hint falls back to the
        // reusable snapshot's version, then to any cached version.
        val retryVersion = effectiveRequestedVersion ?: reusableSnapshot?.version ?: cachedSnapshot?.version

        val result = repository.fetchLocaleList(
            source = source,
            requestedVersion = retryVersion,
            cachedSnapshot = reusableSnapshot,
        )

        if (repository.hasLanguages(result)) {
            // Passing the prior snapshot lets saveSnapshot skip rewriting an unchanged list.
            repository.saveSnapshot(key, reusableSnapshot, result)
            return result
        }

        reusableSnapshot?.response?.let { return it }
        // Without a version hint, a second unversioned request would repeat the first.
        if (retryVersion == null) return result

        // With no fallback snapshot, a failing retry throws instead of returning cached data.
        val retryResult = repository.fetchLocaleList(
            source = source,
            requestedVersion = null,
            cachedSnapshot = null,
        )
        if (repository.hasLanguages(retryResult)) {
            repository.saveSnapshot(key, null, retryResult)
        }
        return retryResult
    }
}
