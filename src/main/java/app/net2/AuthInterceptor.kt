/*
 * An OkHttp interceptor that gives each request a random request ID, an authorization value and a
 * shared set of headers, then sends it down the chain. If the reply code is 400, 401 or 3000 and
 * the incoming request has no retry marker, it fetches a new user token under AuthTokenManager's
 * lock and resends once with that token and the marker. If no retried response comes back and a
 * cached session exists, every translation channel's listener gets a TOKEN_EXPIRED error, and the
 * first response is returned. The stored token in MmkvStore and the session in CachedHolder are
 * the shared state it reads.
 */
package app.net2

import co.rendania.translation.TmkTranslationChannel
import co.rendania.translation.TmkTranslationSDK
import co.rendania.translation.auth.AuthTokenManager
import app.crypto2.StringDecryptor
import device.signals.DeviceSignalsFactory
import java.util.UUID
import app.log.LogFacade
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import app.secrets.AuthSession
import app.secrets.CachedHolder
import app.secrets.KeyConfig
import app.storage.MmkvStore
import app.strings.StringConstants
import co.rendania.translation.TmkTranslationException.ErrorCodes

class AuthInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val fog = StringDecryptor.stringFog
        // Read once here, this snapshot decides whether channels are notified;
        // retryWithRefreshedToken reads CachedHolder.cached again on its own.
        val cached = CachedHolder.cached
        val original = chain.request()
        // A new ID is made on each call, and the retry is built from initialRequest, so any ID
        // header added here carries over to it.
        val requestId = UUID.randomUUID().toString()
        LogFacade.logError(logTag, "lingcast request header x-request-id:$requestId")
        val initialRequest = original.newBuilder()
            .apply { fog.decrypt(byteArrayOf(), byteArrayOf()).takeIf { it.isNotEmpty() }?.let { addHeader(it, requestId) } }
            .build()
        // The stored token is used only when the request has no authorization header of its own.
        val storedToken = MmkvStore.getString(StringConstants.TOKEN_KEY, KeyConfig.DEFAULT_TOKEN)
        val firstRequest = initialRequest.newBuilder()
            .apply { fog.decrypt(byteArrayOf(), byteArrayOf()).takeIf { it.isNotEmpty() }?.let { header(it, resolveAuthorization(initialRequest, storedToken)) } }
            .apply { addCommonHeaders(this, cached) }
            .build()

        // Each branch below either returns this response or closes it and returns the retry.
        val response = chain.proceed(firstRequest)
        // 鉴权失败且尚未重试时，刷新业务 token 后重试一次
        if (response.code in listOf(400, 401, 3000)) {
            // The marker is checked on the incoming request, so a request that already has it gets
            // no refresh here.
            val alreadyRetried = initialRequest.header(RETRY_MARKER_HEADER) != null
            if (!alreadyRetried) {
                val retried = retryWithRefreshedToken(chain, initialRequest, response)
                // A null result means there was no session, the token came back null or blank, or
                // an exception was caught.
                if (retried != null) {
                    // Only the retried response goes to the caller, so the first one is closed
                    // here.
                    response.close()
                    return retried
                }
                if (cached != null) {
                    // Channels whose listener is null are skipped.
                    TmkTranslationChannel.channelList.forEach { channel: TmkTranslationChannel ->
                        channel.listener?.onError(ErrorCodes.TOKEN_EXPIRED,
                            StringDecryptor.stringFog.decrypt(byteArrayOf(-64, -34, 99, -30, -103, -16, -61, -8, -60, -40, 122, -30, -109), byteArrayOf(-108, -111, 40, -89, -41, -81, -122, -96)))
                    }
                }
            }
        }
        return response
    }

    companion object {
        @JvmField
        val logTag: String = StringDecryptor.stringFog.decrypt(byteArrayOf(-72, -66, 4, 78, 107, -97, 70, -79, -106, -91, 56, 91, 118, -127, -115, 121, 81, 51, -60, -112, -6, 118, -61), byteArrayOf(-9, -43, 76, 58, 31, -17, 107, -14))

        @JvmField
        val RETRY_MARKER_HEADER: String = StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf(116, 93, -103, 98, 99, -117, -88, -6))

        @JvmStatic
        fun resolveAuthorization(original: Request, fallback: String): String {
            val header = original.header(StringDecryptor.stringFog.decrypt(byteArrayOf(91, 63, 63, 18, 116, -103, -69, -82, 123, 62, 34, 21, 117), byteArrayOf(26, 74, 75, 122, 27, -21, -46, -44)))
            if (header != null) {
                return header
            }
            return "Bearer $fallback"
        }

        @JvmStatic
        fun addCommonHeaders(builder: Request.Builder, session: AuthSession?) {
            builder.header(StringDecryptor.stringFog.decrypt(byteArrayOf(-104, 105, -23, 70, 108, -13, 64, -15, -96, 101, -87, 118, 116, -13, 70, -88, -115, 103, -31, 77, 115), byteArrayOf(-52, 0, -124, 35, 7, -106, 52, -123)), StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf(52, -25, 73, 121, 104, -45, 112, 73)))
            builder.header(StringDecryptor.stringFog.decrypt(byteArrayOf(-116, 21, -120, 90, -59, -62, 9, 114, -76, 25, -56, 123, -53, -47, 20, 101, -67, 81, -88, 80, -54, -62, 17), byteArrayOf(-40, 124, -27, 63, -82, -89, 125, 6)), "")
            builder.header(StringDecryptor.stringFog.decrypt(byteArrayOf(78, 0, 107, 44, 100, 87, -28, 20, 118, 12, 43, 13, 106, 68, -7, 3, 127, 68, 75, 38, 107, 87), byteArrayOf(26, 105, 6, 73, 15, 50, -112, 96)), "")
            if (session != null) {
                // 会话存在时才添加设备标识与会话请求头
                builder.header(StringDecryptor.stringFog.decrypt(byteArrayOf(-53, -5, -30, -35, 114, -104, 125, 110, -13, -9, -94, -4, 124, -117, 96, 121, -6, -65, -58, -36), byteArrayOf(-97, -110, -113, -72, 25, -3, 9, 26)), DeviceSignalsFactory.deriveVendorScopedId(TmkTranslationSDK.context))
                session.getHeaders().forEach { (key, value) ->
                    builder.header(key, value)
                }
            }
        }

        @JvmStatic
        fun retryWithRefreshedToken(chain: Interceptor.Chain, original: Request, rejected: Response? = null): Response? {
            val session = CachedHolder.cached ?: return null
            return try {
                val newToken = synchronized(AuthTokenManager.lock) { AuthTokenManager().requestTokenLocked() }.userToken?.takeIf { it.isNotBlank() }
                    ?: return null
                // Building from the original request keeps its ID header, while header() replaces
                // the old authorization value.
                val retryRequest = original.newBuilder()
                    .apply { RETRY_MARKER_HEADER.takeIf { it.isNotEmpty() }?.let { header(it, StringDecryptor.stringFog.decrypt(byteArrayOf(-23), byteArrayOf(-40, -53, -60, -37, 20, -4, 22, -8))) } }
                    .apply { StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf()).takeIf { it.isNotEmpty() }?.let { header(it, "Bearer $newToken") } }
                    .apply { addCommonHeaders(this, session) }
                    .build()
                LogFacade.logInfo(logTag, StringDecryptor.stringFog.decrypt(byteArrayOf(-51, -63, -9, 110, 6, -40, 35, -114, -113, -64, -21, 108, 13, -45, 112, -113, -54, -46, -10, 98, 27, -43, 53, -103, -125, -108, -10, 98, 28, -49, 41, -35, -35, -47, -11, 114, 13, -50, 36), byteArrayOf(-81, -76, -124, 7, 104, -67, 80, -3)))
                // The chain takes a new request only once the rejected response is closed.
                rejected?.close()
                chain.proceed(retryRequest)
            } catch (e: Exception) {
                LogFacade.logDebug(logTag, "business token refresh failed: ${e.message}")
                null
            }
        }
    }
}
