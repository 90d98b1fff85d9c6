/*
 * Issues the online user token and holds the state every token user shares: the cached token,
 * the lock that serialises token requests, the cache version that makes a late result stale, and
 * the online identity of the SDK's global settings. issueToken builds the token-issue request from
 * the device signals and that identity; requestTokenLocked issues a fresh token with the SDK's app
 * credentials and caches it the way sign-in does, through AuthRequestTask.
 */
package co.rendania.translation.auth

import api.client.AuthTokenClient
import app.crypto.HmacSigner
import auth.headers.AuthTokenIssueHeaders
import co.rendania.translation.TmkTranslationSDK
import co.rendania.translation.auth.model.AuthTokenIssueRequest
import co.rendania.translation.auth.model.AuthTokenIssueResponse
import co.rendania.translation.listener.AuthCallback
import device.signals.DeviceSignalsFactory
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

internal class AuthTokenManager {

    /** The caller's online identity: sent with each token request and kept with the cached session. */
    data class OnlineAuthContext(
        val tenantId: String? = null,
        val externalUserId: String? = null,
        val installId: String? = null,
    )

    /** Sends one token-issue request for [account] (the app id) signed with [credential] (the app secret). */
    fun issueToken(account: String, credential: String): AuthTokenIssueResponse {
        // No token can be issued without the app's id and secret (the request is signed with it).
        require(account.isNotBlank()) { "app id is missing" }
        require(credential.isNotBlank()) { "app secret is missing" }
        val context = TmkTranslationSDK.context
        val authContext = onlineAuthContext
        val signals = DeviceSignalsFactory().buildSignals(context)
        val body = AuthTokenClient.toJsonBody(
            AuthTokenIssueRequest(
                device = AuthTokenIssueRequest.Device(signals.keyThumbprint, signals.vendorScopedIdHash, signals.profile),
                appBinding = AuthTokenIssueRequest.AppBinding(signals.profile.platform, context.packageName),
                externalUserId = authContext.externalUserId,
                installId = authContext.installId,
            )
        )
        val timestamp = (System.currentTimeMillis() / 1000).toString()
        val nonce = UUID.randomUUID().toString().replace("-", "")
        // The signature is the MAC, keyed with the credential, of the client id, timestamp, nonce and body.
        val signature = HmacSigner.hmac(
            credential.toByteArray(Charsets.UTF_8),
            listOf(account, timestamp, nonce, body).joinToString("\n").toByteArray(Charsets.UTF_8)
        ).joinToString("") { "%02x".format(it) }
        val headers = AuthTokenIssueHeaders(account, authContext.tenantId, timestamp, nonce, signature)
        return AuthTokenClient.issueAuthToken(headers, body)
    }

    /**
     * Issues a fresh token with the SDK's app credentials and online identity. Callers hold [lock].
     * Throws the task's error, or IllegalStateException when a clear made the result stale.
     */
    fun requestTokenLocked(): AuthTokenIssueResponse {
        var failure: Exception? = null
        AuthRequestTask(
            this,
            TmkTranslationSDK.appId.orEmpty(),
            TmkTranslationSDK.appSecret.orEmpty(),
            sdkCacheVersion.get(),
            TmkTranslationSDK.context,
            onlineAuthContext,
            object : AuthCallback {
                override fun onSuccess() = Unit

                override fun onError(errorCode: Int, error: Exception) {
                    failure = error
                }
            },
        ).run()
        failure?.let { throw it }
        return cachedToken ?: throw IllegalStateException("Auth token request superseded by a token clear")
    }

    companion object {
        /** Serialises token requests (sign-in, refresh after a rejected call). */
        @JvmField
        val lock = Any()

        /** The last issued token, or null before sign-in and after a clear. */
        @Volatile
        @JvmStatic
        var cachedToken: AuthTokenIssueResponse? = null

        /** Bumped by every clear; a request that read an older value drops its token. */
        @JvmField
        val sdkCacheVersion = AtomicLong()

        /** The online identity of the SDK's current global settings (set through setOnlineAuthContext). */
        @JvmStatic
        val onlineAuthContext: OnlineAuthContext
            get() = TmkTranslationSDK.globalConfig.let { OnlineAuthContext(it?.tenantId, it?.externalUserId, it?.installId) }
    }
}
