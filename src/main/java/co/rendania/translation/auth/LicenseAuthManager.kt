/*
 * Verifies the app's offline translation license on a background IO scope and keeps the last
 * verified capability in a cache that all instances share. initAuth and requestLicense both read
 * the cache generation on the calling thread and then launch authTokenContinuation or
 * LicenseManager.ensureLicense. They store the result only if invalidateCache has not bumped the
 * generation in the meantime, but the callback receives the result either way. initAuth also needs
 * a cached token with offline auth enabled, and it requests the licence with that token. Every
 * failure is reported with code 2001102, and the helpers turn a capability or an exception into
 * diagnosis events and an AuthCallback outcome.
 */
package co.rendania.translation.auth

import android.os.SystemClock
import api.BusinessException
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.TmkTranslationException
import co.rendania.translation.TmkTranslationSDK
import co.rendania.translation.auth.license.LicenseManager
import co.rendania.translation.auth.license.OfflineCapability
import co.rendania.translation.listener.AuthCallback
import app.crypto2.InitAuthCallback
import app.crypto2.StringDecryptor
import dns.DiagnosisEvents
import dns.EventFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Each instance builds its own LicenseManager unless one is supplied, but the license cache lives
 * in the companion and is shared.
 */
internal class LicenseAuthManager(
    internal val licenseRepository: LicenseManager = LicenseManager()
) : AuthBase() {
    /**
     * cachedLicense is volatile so it can be read without the lock, while every write to it and
     * every access to cacheGeneration happens under cacheLock.
     */
    companion object {
        private val TAG = StringDecryptor.stringFog.decrypt(byteArrayOf(-77, 124, -36, -11, -66, -117, -47, 76, -119, 110, -46, -54, -78, -105, -62, 100, -97, 127), byteArrayOf(-4, 26, -70, -103, -41, -27, -76, 13))
        private val cacheLock = Any()
        @Volatile private var cachedLicense: OfflineCapability? = null
        /**
         * Counts invalidations. If a check reads 3 and invalidateCache then raises the counter to
         * 4, that check's result no longer matches and is not cached.
         */
        private var cacheGeneration = 0L

        /**
         * Stores [license] (null clears) only if no invalidation happened since [generation] was read.
         */
        internal fun cacheIfCurrent(generation: Long, license: OfflineCapability?) {
            synchronized(cacheLock) {
                if (cacheGeneration == generation) {
                    cachedLicense = license
                }
            }
        }

        /** The generation a verification reads before it starts (see cacheIfCurrent). */
        internal fun currentGeneration(): Long = synchronized(cacheLock) { cacheGeneration }

        /** The last verified capability, or null. */
        internal fun cachedCapability(): OfflineCapability? = cachedLicense

        /**
         * Drops the cached license and makes pending verifications stale.
         */
        fun invalidateCache() {
            synchronized(cacheLock) {
                cacheGeneration += 1L
                cachedLicense = null
            }
        }
    }

    /**
     * A var so the secondary constructor can replace the default store after the primary
     * constructor has run.
     */
    internal var tokenProvider: TokenStore2 = TokenStoreImpl

    /**
     * SupervisorJob keeps one failed verification from cancelling other verifications launched on
     * this scope, and Dispatchers.IO keeps ensureLicense off the caller's thread.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * The primary constructor runs first, so the tokenProvider initializer reads
     * TokenStoreImpl before this body overwrites it.
     */
    constructor(licenseRepository: LicenseManager, tokenProvider: TokenStore2) : this(licenseRepository) {
        this.tokenProvider = tokenProvider
    }

    /**
     * Verifies the offline license with the cached auth token and reports to [callback]
     */
    override fun initAuth(callback: InitAuthCallback) {
        // A null secret becomes an empty string, so the single isBlank check handles both a
        // missing secret and a whitespace-only one.
        val secret = TmkTranslationSDK.appSecret?.trim().orEmpty()
        val token = tokenProvider.getCachedToken()
        // Any missing precondition fails synchronously on the caller's thread and nothing is
        // launched, so callers must handle a callback before initAuth returns.
        if (secret.isBlank() || token == null || !token.offlineAuthEnabled || token.userToken.isBlank()) {
            callback.onError(2001102, TmkTranslationException.wrap(2001102, StringDecryptor.stringFog.decrypt(byteArrayOf(-72, 56, 112, 111, -5, 76, -60, -32, -69, 55, 117, 102, -4, 81, -60, -32, -123, 59, 103, 118, -9, 81, -43, -32, -102, 55, 101, 112, -5, 76, -58, -32, -106, 48, 54, 102, -4, 67, -61, -84, -110, 58, 54, 108, -4, 78, -56, -82, -110, 126, 98, 108, -7, 71, -49, -32, -124, 59, 101, 112, -5, 77, -49), byteArrayOf(-9, 94, 22, 3, -110, 34, -95, -64)), null))
            return
        }
        // The snapshot is taken before launching, so an invalidation that happens while
        // ensureLicense runs makes this result stale.
        val expectedGeneration = synchronized(cacheLock) { cacheGeneration }
        scope.launch {
            // authTokenContinuation issues the licence with this token (one retry after a token
            // refresh), caches it under expectedGeneration and reports to callback on an IO thread.
            authTokenContinuation(token, secret, expectedGeneration, callback)
        }
    }

    /**
     * Needs only the app secret and hands the raw Result to the callback, which is invoked on an
     * IO thread. A blank secret fails immediately on the calling thread.
     */
    fun requestLicense(callback: (Result<OfflineCapability>) -> Unit) {
        val secret = TmkTranslationSDK.appSecret?.trim().orEmpty()
        if (secret.isBlank()) {
            callback(Result.failure(TmkTranslationException.wrap(2001102, StringDecryptor.stringFog.decrypt(byteArrayOf(47, -93, 55, -57, 125, 73, -117, 125, 1, -80, 37, -61, 52, 74, -121, 46, 19, -84, 63, -52, 52, 68, -126, 52, 5, -85, 37, -117, 103, 66, -115, 47, 5, -79), byteArrayOf(96, -59, 81, -85, 20, 39, -18, 93)), null)))
            return
        }
        val expectedGeneration = synchronized(cacheLock) { cacheGeneration }
        scope.launch {
            runCatching {
                // No token envelopes are passed here, so ensureLicense relies on its own defaults
                // for them.
                licenseRepository.ensureLicense(secret)
            }.fold(
                onSuccess = { result ->
                    result.onSuccess { capability ->
                        synchronized(cacheLock) {
                            if (cacheGeneration == expectedGeneration) {
                                cachedLicense = capability
                            }
                        }
                    }
                    callback(result)
                },
                onFailure = { error -> callback(Result.failure(error)) }
            )
        }
    }

    /**
     * Caches the capability under the given generation, then reports success only when isUsable is
     * true and an error otherwise.
     */
    internal fun reportLicenseResult(
        license: OfflineCapability,
        generation: Long,
        startedAt: Long,
        callback: AuthCallback
    ) {
        cacheIfCurrent(generation, license)
        // startedAt must come from elapsedRealtime as well. For example, startedAt 10_000 and a
        // current value of 10_250 give durationMs 250.
        val durationMs = SystemClock.elapsedRealtime() - startedAt
        if (license.isUsable) {
            SdkDiagnosisManager.logSdk(TAG, "auth.license.success durationMs=$durationMs")
            SdkDiagnosisManager.logSdkEvent(TAG, EventFormatter.format(DiagnosisEvents.LICENSE_SUCCESS, durationMs, null))
            callback.onSuccess()
            return
        }
        // An unusable license is turned into an exception that carries its authStatus code and
        // summary.
        val exception = license.toLicenseException()
        SdkDiagnosisManager.logSdk(TAG, "auth.license.failure " + exception.message, 'E')
        SdkDiagnosisManager.logSdkEvent(TAG, EventFormatter.format(DiagnosisEvents.LICENSE_FAILURE, durationMs, license.authStatus.diagnosticSummary), 'E')
        callback.onError(2001102, exception)
    }

    /**
     * Unlike reportLicenseResult, this touches no cache, because no capability was produced.
     */
    internal fun reportLicenseException(
        error: Exception,
        startedAt: Long,
        callback: AuthCallback
    ) {
        val durationMs = SystemClock.elapsedRealtime() - startedAt
        // A BusinessException also logs a separate event with its business code and message,
        // before the generic failure logs that every exception gets.
        if (error is BusinessException) {
            logLicenseEvent(
                StringDecryptor.stringFog.decrypt(byteArrayOf(-1, -119, 70, -8, 73, -20, 100, 15, -5, -110, 65, -11, 73, -14, 104, 24, -20, -123, 109, -30, 2, -13, 120, 0, -22), byteArrayOf(-98, -4, 50, -112, 103, -128, 13, 108)),
                error.businessCode,
                error.businessMessage,
                StringDecryptor.stringFog.decrypt(byteArrayOf(-96, 37, -37, 121, 127, -114, 20), byteArrayOf(-58, 68, -78, 21, 10, -4, 113, -117))
            )
        }
        SdkDiagnosisManager.logSdk(TAG, "auth.license.exception durationMs=" + durationMs + " error=" + error.message, 'E')
        SdkDiagnosisManager.logSdkEvent(TAG, EventFormatter.format(DiagnosisEvents.LICENSE_FAILURE, durationMs, error.message), 'E')
        // A BusinessException keeps its backend code and message and is kept as the cause. Any
        // other exception is wrapped with a fixed message. Both cases use code 2001102.
        val exception = if (error is BusinessException) {
            val businessCode = error.businessCode
            val businessMessage = error.businessMessage.orEmpty()
            TmkTranslationException.wrapBackend(
                backendErrorCode = businessCode,
                backendMessage = businessMessage,
                fallbackErrorCode = 2001102,
                actualErrorDomain = StringDecryptor.stringFog.decrypt(byteArrayOf(-58, -3, -5, -82, -83, 92, -127, 25, 76, 30, 41, 38, 27, 9, 49, -29, -54, -14, -63, -82, -83, 92, 73, -29, -108, -112, -61, -34, 27, -96, -56, 14, 70, 27, 63, 45, 27, 8, 26, -32, -60, -15, -6, -83, -97, 93, 73, -39, -122), byteArrayOf(35, 117, 76, 72, 59, -20, -95, 109)),
                cause = error
            )
        } else {
            TmkTranslationException.wrap(
                2001102,
                StringDecryptor.stringFog.decrypt(byteArrayOf(104, 29, -16, -88, 1, 44, -82, 122, 107, 18, -11, -95, 6, 49, -82, 122, 70, 14, -30, -84, 72, 36, -86, 51, 75, 30, -14), byteArrayOf(39, 123, -106, -60, 104, 66, -53, 90)),
                error
            )
        }
        callback.onError(2001102, exception)
    }

    /**
     * Logs a diagnosis event with the given details; error level when [outcome] matches the failure marker.
     */
    internal fun logLicenseEvent(
        stage: String,
        code: Int? = null,
        message: String? = null,
        outcome: String? = null
    ) {
        // linkedMapOf keeps insertion order, so the stage comes first, followed by code, message
        // and outcome, each added only when non-null.
        val params = linkedMapOf<String, Any>(StringDecryptor.stringFog.decrypt(byteArrayOf(-59, -103, 13, 12, -107), byteArrayOf(-74, -19, 108, 107, -16, -114, 79, -58)) to stage)
        if (code != null) {
            params[StringDecryptor.stringFog.decrypt(byteArrayOf(-40, 28, 2, -18, -75, -87, -125, 14, -27, 10, 30, -29, -66), byteArrayOf(-70, 105, 113, -121, -37, -52, -16, 125))] = code
        }
        if (message != null) {
            params[StringDecryptor.stringFog.decrypt(byteArrayOf(-1, 109, -10, -6, -107, -80), byteArrayOf(-101, 8, -126, -101, -4, -36, -99, 66))] = message
        }
        if (outcome != null) {
            params[StringDecryptor.stringFog.decrypt(byteArrayOf(-36, -76, 22, -18, -47, -54), byteArrayOf(-82, -47, 101, -101, -67, -66, 12, -98))] = outcome
        }
        val event = EventFormatter.logEvent(
            StringDecryptor.stringFog.decrypt(byteArrayOf(13, -76, -16, -76, -48, -23, 3, 24, 9, -81, -9, -71, -48, -9, 15, 24, 3, -73, -31, -82, -121), byteArrayOf(108, -63, -124, -36, -2, -123, 106, 123)),
            params
        )
        // Only an exact match of outcome against the marker string gives level 'E'. A null or
        // other outcome is logged at 'I'.
        val level = if (outcome == StringDecryptor.stringFog.decrypt(byteArrayOf(-61, -66, 114, 48, 102, -54, -94), byteArrayOf(-91, -33, 27, 92, 19, -72, -57, -102))) 'E' else 'I'
        SdkDiagnosisManager.logSdkEvent(TAG, event, level)
    }

    internal fun OfflineCapability.toLicenseException(): TmkTranslationException {
        // Uses the specific failureReason when present and falls back to the status summary, so
        // the message always names a reason.
        val reason = failureReason ?: authStatus.diagnosticSummary
        return TmkTranslationException.wrapActual(
            errorCode = 2001102,
            message = "Offline License unavailable: $reason",
            actualErrorCode = authStatus.code,
            actualErrorMessage = authStatus.diagnosticSummary,
            actualErrorDomain = StringDecryptor.stringFog.decrypt(byteArrayOf(-26, -125, -55, -106, -18, -86, -102, -37, -64, -122, -54, -108, -12, -95, -66, -25, -39, -119, -42, -87, -13, -91, -117, -30, -38), byteArrayOf(-87, -27, -81, -6, -121, -60, -1, -105))
        )
    }
}
