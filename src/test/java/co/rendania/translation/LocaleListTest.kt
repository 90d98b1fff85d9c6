package co.rendania.translation

import android.os.Looper
import co.rendania.translation.TmkTranslationException.ErrorCodes
import co.rendania.translation.TranslationConstants.LocaleFetchSource
import co.rendania.translation.listener.TmkLocaleListCallback
import co.rendania.translation.model.TmkLocaleItem
import co.rendania.translation.model.TmkLocaleListResponse
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.ServiceStandIn
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

@RunWith(RobolectricTestRunner::class)
class LocaleListTest : WithStandIns() {
    /** Starts the SDK against [baseUrl]; sign-in may fail (a stopped service), the SDK still starts. */
    private fun init(baseUrl: String = server.baseUrl()) {
        signIn(globalConfig(baseUrl))
    }

    private fun callback(outcome: AtomicReference<Any>) = object : TmkLocaleListCallback {
        override fun onSuccess(response: TmkLocaleListResponse) = outcome.set(response)
        override fun onError(code: Int, e: TmkTranslationException) = outcome.set(code)
    }

    /** The list, or the error code. */
    private fun fetch(source: LocaleFetchSource, version: String? = null): Any {
        val outcome = AtomicReference<Any>()
        TmkTranslationSDK.fetchLocaleList(source, callback(outcome), version)
        return await(outcome)
    }

    @Test
    fun fetchesTheOnlineAndOfflineLists() {
        init()
        val served = JsonParser.parseString(File("stubs/standin/locales.json").readText()).asJsonObject
        for ((source, name) in listOf(LocaleFetchSource.ONLINE to "online", LocaleFetchSource.LOCAL to "offline")) {
            val list = fetch(source) as TmkLocaleListResponse
            val expected = served.getAsJsonObject(name)
            assertEquals(expected["version"].asString, list.version)
            assertEquals(expected["languages"].asJsonArray.map { it.asJsonObject["language_code"].asString }, list.languages.map { it.code })
        }
        val online = fetch(LocaleFetchSource.ONLINE) as TmkLocaleListResponse
        assertEquals(listOf("en-US", "en-GB", "zh-CN", "zh-TW", "es-ES", "es-MX", "fr-FR", "ja-JP"), online.localeOptions.map { it.code })
        // A language served without locales stands as its own locale.
        assertEquals(listOf(TmkLocaleItem("ja", "Japanese")), (fetch(LocaleFetchSource.LOCAL) as TmkLocaleListResponse).languages.last().locales)
    }

    @Test
    fun theCacheIsKeptPerBaseUrlAndAnswersWhenTheFetchFails() {
        init()
        val served = fetch(LocaleFetchSource.ONLINE) as TmkLocaleListResponse
        val key = LocaleFetchSource.ONLINE.cacheKey(server.baseUrl())
        val repository = TmkTranslationSDK.defaultLocaleRepository
        val cached = served.copy(languages = served.languages.take(1))

        // The cached version goes with the request: the same version is answered "unchanged", so
        // the cached list stands; an older one gets the whole list, which replaces the cache.
        repository.saveSnapshot(key, null, cached)
        assertEquals(cached, fetch(LocaleFetchSource.ONLINE))
        repository.saveSnapshot(key, null, cached.copy(version = "0"))
        assertEquals(served, fetch(LocaleFetchSource.ONLINE))

        // Service stopped: the cached list answers; the offline list, never fetched, fails.
        server.close()
        assertEquals(served, fetch(LocaleFetchSource.ONLINE))
        assertEquals(ErrorCodes.NETWORK_TRANSPORT_ERROR, fetch(LocaleFetchSource.LOCAL))

        // Another base URL has no cache of its own.
        val other = ServiceStandIn.start().apply { close() }.baseUrl()
        init(other)
        assertEquals(ErrorCodes.NETWORK_TRANSPORT_ERROR, fetch(LocaleFetchSource.ONLINE))
        init(server.baseUrl())
        assertEquals(served, fetch(LocaleFetchSource.ONLINE))
    }

    @Test
    fun aCancelledFetchNeverAnswers() {
        init()
        val answers = AtomicInteger()
        val counting = object : TmkLocaleListCallback {
            override fun onSuccess(response: TmkLocaleListResponse) { answers.incrementAndGet() }
            override fun onError(code: Int, e: TmkTranslationException) { answers.incrementAndGet() }
        }
        TmkTranslationSDK.fetchLocaleList(LocaleFetchSource.ONLINE, counting).cancel()
        // Cancelled while its answer waits on the main thread.
        val queued = TmkTranslationSDK.fetchLocaleList(LocaleFetchSource.LOCAL, counting)
        while (shadowOf(Looper.getMainLooper()).isIdle) Thread.sleep(2)
        queued.cancel()
        fetch(LocaleFetchSource.ONLINE)
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, answers.get())
    }
}
