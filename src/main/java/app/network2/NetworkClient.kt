/*
 * Builds and caches the app's OkHttp clients and Retrofit instance behind lazily initialised
 * volatile fields guarded by the object's lock. The API client is derived from the logging client
 * and adds authentication, and Retrofit wraps the API client. Retrofit alone is rebuilt when the
 * captain URL changes.
 */
package app.network2

import app.config.UrlConfig
import app.log.LogFacade
import app.crashreport.SensitiveDataMasker
import app.net2.AuthInterceptor
import app.registry.TimeoutConfig
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object NetworkClient {
    @JvmField @Volatile var loggingClient: OkHttpClient? = null
    @JvmField @Volatile var apiClient: OkHttpClient? = null
    @JvmField @Volatile var retrofit: Retrofit? = null
    /**
     * Records the URL the cached Retrofit was built with, so getRetrofit can detect changes.
     */
    @JvmField @Volatile var baseUrl: String? = null

    @JvmStatic
    fun log(message: String) {
        LogFacade.logNetwork(SensitiveDataMasker.mask(message))
    }

    @JvmStatic
    fun createLoggingClient(): OkHttpClient = OkHttpClient.Builder()
        .callTimeout(TimeoutConfig.timeoutMillis, TimeUnit.MILLISECONDS)
        .connectTimeout(TimeoutConfig.timeoutMillis, TimeUnit.MILLISECONDS)
        .readTimeout(TimeoutConfig.timeoutMillis, TimeUnit.MILLISECONDS)
        .writeTimeout(TimeoutConfig.timeoutMillis, TimeUnit.MILLISECONDS).apply {
            // Whether body logging is attached is decided once at build time, because the client
            // is cached afterwards.
            if (LogFacade.isVerbose() || LogFacade.isEnabled) addInterceptor(HttpLoggingInterceptor(::log).setLevel(HttpLoggingInterceptor.Level.BODY))
        }.build()

    fun getLoggingClient(): OkHttpClient {
        return loggingClient ?: synchronized(this) {
            // The second null check inside the lock keeps racing threads from building separate
            // clients.
            loggingClient ?: createLoggingClient().also { loggingClient = it }
        }
    }

    // Rebuilds the Retrofit instance whenever the configured base URL changes.
    fun getRetrofit(): Retrofit {
        val currentBaseUrl = UrlConfig.captainUrl
        val cached = retrofit
        // Lock-free fast path when the cache matches the current URL.
        if (cached != null && baseUrl == currentBaseUrl) return cached
        return synchronized(this) {
            val current = retrofit
            if (current == null || baseUrl != currentBaseUrl) {
                // getApiClient locks the same object again, which is allowed because monitors are
                // reentrant.
                retrofit = Retrofit.Builder().baseUrl(currentBaseUrl).client(getApiClient())
                    .addConverterFactory(GsonConverterFactory.create()).build()
                baseUrl = currentBaseUrl
                LogFacade.logNetwork("Retrofit baseUrl=$currentBaseUrl")
            }
            // Non-null here because the branch above assigns retrofit whenever it was null.
            retrofit!!
        }
    }

    fun getApiClient(): OkHttpClient {
        return apiClient ?: synchronized(this) {
            // newBuilder shares the logging client's connection pool, so only the interceptor and
            // call timeout differ.
            apiClient ?: getLoggingClient().newBuilder().addInterceptor(AuthInterceptor()).callTimeout(
                TimeoutConfig.timeoutMillis,
                TimeUnit.MILLISECONDS,
            ).build().also { apiClient = it }
        }
    }
}
