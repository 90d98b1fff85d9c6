/*
 * Turns the backend locale-list response into TmkLocaleListResponse, substitutes a cached response
 * when a request fails, and stores successful lists as Gson-encoded DTOs in key-value preferences.
 * The two-argument fetchLocaleList runs FetchLocaleListLambda, which reads the store and then
 * calls the three-argument overload, hasLanguages and saveSnapshot on this same instance. The
 * cache must be a GsonLocaleCache, since both reading and writing cast to it.
 */
package co.rendania.translation

import co.rendania.sdk.lingcast.net.model.BaseResponse
import co.rendania.sdk.lingcast.net.model.LocaleListRes
import co.rendania.translation.model.TmkLocaleItem
import co.rendania.translation.model.TmkLocaleLanguage
import co.rendania.translation.model.TmkLocaleListResponse
import app.crypto2.GsonSerializer as GsonLocaleCache
import app.crypto2.JsonSerializer as LocaleCache
import app.crypto2.toDto
import app.storage.MmkvStore as LocaleListPreferences
import kotlinx.coroutines.coroutineScope

internal class LocaleListRepository(
    val api: RoomActionDispatcher = RoomActionDispatcher(),
    val cache: LocaleCache = GsonLocaleCache(),
    val baseUrlSupplier: () -> String = { TmkTranslationSDK.resolvedNetworkBaseURL() },
) {
    /** Fetches through the cache of this source and base URL (FetchLocaleListLambda). */
    suspend fun fetchLocaleList(
        source: TranslationConstants.LocaleFetchSource,
        requestedVersion: String?,
    ): TmkLocaleListResponse = coroutineScope { FetchLocaleListLambda(source, this@LocaleListRepository, requestedVersion)(this) }

    // Makes one network request; transport exceptions and non-zero backend codes both go to
    // createFallbackOrThrow, so a cached snapshot masks either failure.
    suspend fun fetchLocaleList(
        source: TranslationConstants.LocaleFetchSource,
        requestedVersion: String?,
        cachedSnapshot: LocaleListSnapshot?,
    ): TmkLocaleListResponse {
        val response: BaseResponse<LocaleListRes> = try {
            api.execute(source, requestedVersion)
        } catch (error: Exception) {
            return createFallbackOrThrow(source, cachedSnapshot, TmkTranslationException.ErrorCodes.NETWORK_TRANSPORT_ERROR, error.message, error)
        }

        if (response.code != 0) {
            return createFallbackOrThrow(source, cachedSnapshot, response.code, response.message, null)
        }
        val data = response.data
        // Null data yields a null version and an empty language list.
        return TmkLocaleListResponse(
            version = data?.version,
            languages = data?.languages.orEmpty().map { language ->
                TmkLocaleLanguage(
                    code = language.code,
                    displayName = language.displayName,
                    locales = language.locales.orEmpty().mapNotNull { locale ->
                        locale?.let {
                            TmkLocaleItem(
                                code = it.code,
                                displayName = it.displayName,
                            )
                        }
                    }.ifEmpty {
                        // A language whose locales are null, empty or all null gets one locale
                        // copying its own code and display name.
                        listOf(
                            TmkLocaleItem(
                                code = language.code,
                                displayName = language.displayName,
                            )
                        )
                    },
                )
            },
        )
    }

    fun hasLanguages(response: TmkLocaleListResponse): Boolean {
        // Any exception while reading languages, such as a null list left by reflection-based
        // parsing, counts as having no languages.
        return runCatching { response.languages.isNotEmpty() }.getOrDefault(false)
    }

    fun saveSnapshot(
        key: String,
        cachedSnapshot: LocaleListSnapshot?,
        response: TmkLocaleListResponse,
    ) {
        // A null prior snapshot never matches a non-null response, so that call always writes.
        if (response.version == cachedSnapshot?.version && response == cachedSnapshot?.response) {
            return
        }

        val snapshot = LocaleListSnapshot(
            version = response.version,
            response = response,
            savedAt = System.currentTimeMillis(),
        )
        val gsonCache = cache as GsonLocaleCache
        try {
            // Empty lists are never stored, so a good stored list is not replaced by an empty one.
            if (snapshot.response.languages.isNotEmpty()) {
                // Stored in DTO form, which FetchLocaleListLambda tries first when reading; write
                // failures are swallowed and leave the earlier value in place.
                val raw = gsonCache.gson.toJson(toDto(snapshot))
                LocaleListPreferences.putString(key, raw)
            }
        } catch (e: Exception) {
        }
    }

    private fun createFallbackOrThrow(
        source: TranslationConstants.LocaleFetchSource,
        cachedSnapshot: LocaleListSnapshot?,
        code: Int,
        message: String?,
        cause: Exception?,
    ): TmkLocaleListResponse {
        // A cached response always wins over raising an error.
        cachedSnapshot?.response?.let { return it }
        // For a backend code of 500 with a null message this reads "fetch <source name in
        // lowercase> locales failed: code=500 message=".
        val errorMessage = "fetch ${source.name.lowercase()} locales failed: code=$code message=${message.orEmpty()}"
        // A non-zero code is passed on as a backend error code; code 0 gets a plain wrap, and both
        // use NETWORK_BUSINESS_ERROR as the error code.
        throw if (code != 0) {
            TmkTranslationException.wrapBackend(
                backendErrorCode = code,
                backendMessage = message.orEmpty(),
                fallbackErrorCode = TmkTranslationException.ErrorCodes.NETWORK_BUSINESS_ERROR,
                message = errorMessage,
                cause = cause,
            )
        } else {
            TmkTranslationException.wrap(
                errorCode = TmkTranslationException.ErrorCodes.NETWORK_BUSINESS_ERROR,
                message = errorMessage,
                cause = cause,
            )
        }
    }
}
