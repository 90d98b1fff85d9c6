/*
 * Supplies an ApiService that is rebuilt whenever NetworkClient's Retrofit instance changes, and
 * runs calls that may need one token refresh followed by a single repeat.
 */
package app.room2

import app.network2.NetworkClient
import app.secrets.CachedHolder
import co.rendania.sdk.lingcast.net.api.ApiService
import co.rendania.sdk.lingcast.net.model.BaseResponse
import co.rendania.translation.auth.AuthTokenManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Retrofit

/** 在 <1002–1005> 错误时刷新 Token 并重试请求 */
class ApiRequestRunner {
    /**
     * The Retrofit the cached service came from; an identity mismatch forces a new service.
     */
    @Volatile private var retrofit: Retrofit? = null
    @Volatile private var service: ApiService? = null

    companion object {
        internal fun obtainService(runner: ApiRequestRunner): ApiService {
            val currentRetrofit = NetworkClient.getRetrofit()
            runner.service?.let { svc ->
                if (runner.retrofit === currentRetrofit) return svc
            }
            val svc = currentRetrofit.create(ApiService::class.java)
            runner.retrofit = currentRetrofit
            runner.service = svc
            return svc
        }
    }

    suspend fun <T> executeWithRetry(
        block: suspend () -> BaseResponse<T>
    ): BaseResponse<T> {
        val response = block()
        val code = response.code
        // Every other code, whether success or error, is returned without a refresh.
        val shouldTryReAuth = code == 1002 || code == 1003 || code == 1004 || code == 1005
        if (!shouldTryReAuth) return response

        // The refresh runs on IO and holds AuthTokenManager.lock while it does, so concurrent
        // refreshes are serialized. Any thrown exception becomes null.
        val refreshedToken = withContext(Dispatchers.IO) {
            runCatching {
                if (CachedHolder.cached != null) {
                    // 重新获取一次 token
                    val token = synchronized(co.rendania.translation.auth.AuthTokenManager.lock) {
                        AuthTokenManager().requestTokenLocked()
                    }
                    val userToken = token.userToken
                    if (userToken == null || userToken.isBlank()) null else userToken
                } else null
            }.getOrNull()
        }
        // A failed or blank refresh returns the original response. Otherwise block runs exactly
        // once more, and its result is returned even if it fails again.
        if (refreshedToken.isNullOrBlank()) return response
        return block()
    }
}
