package co.rendania.translation

import app.diagnosis2.AudioSink
import app.network2.NetworkClient
import app.room2.ApiRequestRunner
import app.secrets.KeyConfig
import app.storage.MmkvStore
import app.strings.StringConstants
import co.rendania.sdk.lingcast.net.model.BaseResponse
import co.rendania.translation.TmkTranslationException.ErrorCodes
import co.rendania.translation.auth.AuthManager
import co.rendania.translation.auth.AuthResult
import co.rendania.translation.auth.AuthTokenManager
import co.rendania.translation.auth.AuthVerificationSummary
import co.rendania.translation.enums.Scenario
import co.rendania.translation.config.TmkTranslationRoomConfig
import co.rendania.translation.listener.CreateRoomCallback
import co.rendania.translation.model.TmkTranslationRoom
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * WithStandIns() without signedIn leaves each test to call signIn itself.
 */
@RunWith(RobolectricTestRunner::class)
class SignInTest : WithStandIns() {
    private fun config(appId: String = "app-1", baseUrl: String = server.baseUrl()) = globalConfig(baseUrl, appId)

    private fun verify(mode: TmkAuthVerifyMode): AuthVerificationSummary {
        val summary = AtomicReference<AuthVerificationSummary>()
        // The summary arrives through the callback, so await runs the main looper until it is set.
        TmkTranslationSDK.verifyAuth(mode, { summary.set(it) })
        return await(summary)
    }

    /**
     * This is read fresh on every access, so comparing it before and after a call shows whether
     * the token was replaced.
     */
    private val heldToken get() = AuthTokenManager.cachedToken?.userToken

    @Test
    fun initSignsInWithTheIssuedTokenAndVerifiesEachMode() {
        // null means init reported success.
        assertNull(signIn(config()))
        val token = heldToken!!
        assertEquals(64, token.length)
        // The issued token is what the REST calls, the engine and the auth state read.
        assertEquals(token, MmkvStore.getString(StringConstants.TOKEN_KEY, KeyConfig.DEFAULT_TOKEN))
        // The same token reaches the audio sink.
        assertEquals(token, AudioSink.token)
        // It also appears in the auth snapshot.
        assertEquals(token, TmkTranslationSDK.currentAuthSnapshot().token)
        // Sign-in (DEFAULT): the licence stand-in refuses, which does not fail the sign-in.
        assertTrue(TmkTranslationSDK.currentAuthSnapshot().offlineAuth is AuthResult.Failure)

        // ONLINE runs only the online stage, so the offline result stays Pending.
        val online = verify(TmkAuthVerifyMode.ONLINE)
        assertEquals(AuthResult.Success, online.onlineAuth)
        assertEquals(AuthResult.Pending, online.offlineAuth)
        assertEquals(heldToken, online.verifiedToken)
        assertTrue(online.result.isSuccess)

        // DEFAULT tolerates the refused licence: offlineAuth fails while the overall result
        // succeeds.
        val default = verify(TmkAuthVerifyMode.DEFAULT)
        assertTrue(default.offlineAuth is AuthResult.Failure)
        assertTrue(default.result.isSuccess)

        // ALL needs every stage, so the refused licence turns a successful online sign-in into
        // AUTHENTICATION_FAILED.
        val all = verify(TmkAuthVerifyMode.ALL)
        assertEquals(AuthResult.Success, all.onlineAuth)
        assertEquals(ErrorCodes.AUTHENTICATION_FAILED, (all.result.exceptionOrNull() as TmkTranslationException).errorCode)

        // OFFLINE: no stored licence, so online sign-in and then the (refused) licence request.
        val offline = verify(TmkAuthVerifyMode.OFFLINE)
        // OFFLINE finds no stored licence, signs in online, then asks for the licence.
        assertEquals(AuthResult.Success, offline.onlineAuth)
        assertTrue(offline.offlineAuth is AuthResult.Failure)
        // The licence refusal fails the whole OFFLINE result.
        assertTrue(offline.result.isFailure)
    }

    @Test
    fun startMistakesGetTheCodesOwnErrors() {
        // A bad base URL: the SDK stays uninitialised, so later calls get SDK_NOT_INITIALIZED.
        assertEquals(ErrorCodes.NETWORK_INVALID_URL, signIn(config(baseUrl = "ftp://127.0.0.1/"))!!.first)
        // A failed init leaves the SDK uninitialised, so room creation must report an error.
        val roomError = AtomicReference<Int>()
        TmkTranslationSDK.createRoom(TmkTranslationRoomConfig.Builder().setScenario(Scenario.ONE_TO_ONE).build(), object : CreateRoomCallback {
            override fun onSuccess(room: TmkTranslationRoom) = Unit
            override fun onError(code: Int, e: TmkTranslationException) = roomError.set(code)
        })
        // Room creation reports SDK_NOT_INITIALIZED.
        assertEquals(ErrorCodes.SDK_NOT_INITIALIZED, await(roomError))
        // A later auth check reports the same code.
        assertEquals(ErrorCodes.SDK_NOT_INITIALIZED, (verify(TmkAuthVerifyMode.ONLINE).result.exceptionOrNull() as TmkTranslationException).errorCode)

        // A missing app id: no token can be issued, so sign-in fails as an authentication failure.
        val (code, error) = signIn(config(appId = " "))!!
        // A blank app id fails sign-in as AUTHENTICATION_FAILED.
        assertEquals(ErrorCodes.AUTHENTICATION_FAILED, code)
        // The IllegalArgumentException behind it is kept as the cause.
        assertTrue(error.cause is IllegalArgumentException)
    }

    @Test
    fun aRejectedTokenIsRefreshedOnceAndTheCallRepeated() = runBlocking {
        assertNull(signIn(config()))
        // Backend codes 1002-1005 refresh the token and repeat the call once; others do not.
        for (rejected in listOf(1002, 1003, 1004, 1005)) {
            // The held token before each attempt is compared after the retry to show it was
            // refreshed.
            val before = heldToken
            val calls = AtomicInteger()
            // For example, with 1002 the first call returns 1002, the runner refreshes the token
            // and calls again, the second call returns 0, so calls ends at 2.
            val response = ApiRequestRunner().executeWithRetry {
                BaseResponse(if (calls.incrementAndGet() == 1) rejected else 0, "", Unit)
            }
            assertEquals(0, response.code)
            assertEquals(2, calls.get())
            assertNotEquals(before, heldToken)
        }
        val before = heldToken
        val calls = AtomicInteger()
        // 1006 is outside the refresh range, so the runner makes one call, returns the code as-is
        // and keeps the token.
        assertEquals(1006, ApiRequestRunner().executeWithRetry { calls.incrementAndGet(); BaseResponse(1006, "", Unit) }.code)
        assertEquals(1, calls.get())
        assertEquals(before, heldToken)

        // HTTP 401 (with a body) through the SDK's REST client: a fresh token, then the request once more.
        val hits = AtomicInteger()
        // Port 0 lets the OS pick a free loopback port.
        val rest = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { ex ->
                val body = if (hits.incrementAndGet() == 1) "{\"code\":401}".toByteArray() else ByteArray(0)
                // The first hit sends 401 with a body; later hits send 200 with length -1, which
                // means no body.
                ex.sendResponseHeaders(if (body.isEmpty()) 200 else 401, if (body.isEmpty()) -1 else body.size.toLong())
                ex.responseBody.write(body)
                ex.close()
            }
            start()
        }
        try {
            val url = "http://127.0.0.1:${rest.address.port}/any"
            // This goes through the SDK's API client, so the 200 seen here means the 401 was
            // handled and the request re-sent.
            NetworkClient.getApiClient().newCall(Request.Builder().url(url).build()).execute().use {
                assertEquals(200, it.code)
            }
            // Exactly two hits: the rejected request and one repeat.
            assertEquals(2, hits.get())
            assertNotEquals(before, heldToken)
        } finally {
            // Stopping the server in finally frees the port even when an assertion fails.
            rest.stop(0)
        }
    }

    @Test
    fun authManagerRunsTheStagesInOrderPerMode() {
        val calls = mutableListOf<String>()
        // These are vars so each run sees the results set just before it; the stage lambdas read
        // them at call time.
        var online: Result<Unit> = Result.success(Unit)
        var cache: Result<Boolean> = Result.success(false)
        var licence: Result<Unit> = Result.success(Unit)
        // The arguments are the online, cache and licence stages, then a supplier whose value is
        // reported as verifiedToken, then a lambda returning null.
        val manager = AuthManager(
            { cb -> calls += "online"; cb(online) },
            { cb -> calls += "cache"; cb(cache) },
            { cb -> calls += "licence"; cb(licence) },
            { "tok" },
            { null },
        )
        // run relies on the stages calling back at once, so the summary is set before verify
        // returns.
        fun run(mode: TmkAuthVerifyMode): AuthVerificationSummary {
            calls.clear()
            var summary: AuthVerificationSummary? = null
            manager.verify(mode, null) { summary = it }
            return summary!!
        }
        val refused = IllegalStateException("refused")

        assertTrue(run(TmkAuthVerifyMode.ONLINE).result.isSuccess)
        assertEquals(listOf("online"), calls)
        assertTrue(run(TmkAuthVerifyMode.DEFAULT).result.isSuccess)
        assertEquals(listOf("online", "cache", "licence"), calls)
        cache = Result.success(true)
        // A cache hit ends OFFLINE at once with the supplied token.
        assertEquals("tok", run(TmkAuthVerifyMode.OFFLINE).verifiedToken)
        assertEquals(listOf("cache"), calls)
        cache = Result.success(false)
        assertTrue(run(TmkAuthVerifyMode.OFFLINE).result.isSuccess)
        // A cache miss falls back to online sign-in, then the licence.
        assertEquals(listOf("cache", "online", "licence"), calls)

        // A refused licence fails only ALL; DEFAULT keeps the sign-in.
        licence = Result.failure(refused)
        // The failure carries the exception's message, "refused".
        assertTrue(run(TmkAuthVerifyMode.DEFAULT).let { it.result.isSuccess && it.offlineAuth == AuthResult.Failure("refused") })
        assertSame(refused, run(TmkAuthVerifyMode.ALL).result.exceptionOrNull())
        cache = Result.failure(refused)
        assertSame(refused, run(TmkAuthVerifyMode.OFFLINE).result.exceptionOrNull())
        // A cache error ends OFFLINE without trying the online stage.
        assertEquals(listOf("cache"), calls)

        // An online failure ends DEFAULT and ALL before any offline stage.
        online = Result.failure(refused)
        for (mode in listOf(TmkAuthVerifyMode.DEFAULT, TmkAuthVerifyMode.ALL)) {
            val summary = run(mode)
            assertEquals(listOf("online"), calls)
            assertEquals(AuthResult.Failure("refused"), summary.onlineAuth)
            assertNull(summary.verifiedToken)
        }
        cache = Result.success(false)
        assertEquals(AuthResult.Failure("refused"), run(TmkAuthVerifyMode.OFFLINE).offlineAuth)
        // After a cache miss, an online failure ends OFFLINE before the licence stage and is
        // reported as offlineAuth.
        assertEquals(listOf("cache", "online"), calls)

        // Two OFFLINE requests share a flight; cancelling the one that started it leaves the other its summary,
        // whether the cancel comes before the cache step or during the online step.
        var cacheStep: ((Result<Boolean>) -> Unit)? = null
        var onlineStep: ((Result<Unit>) -> Unit)? = null
        // The online and cache stages store their callbacks instead of answering, so the test
        // decides when each step completes; the licence stage succeeds at once.
        val shared = AuthManager({ onlineStep = it }, { cacheStep = it }, { it(Result.success(Unit)) }, { "tok" }, { null })
        for (cancelAfterCache in listOf(false, true)) {
            var summary: AuthVerificationSummary? = null
            // This callback throws, so the test fails if the cancelled request is ever answered.
            val first = shared.verify(TmkAuthVerifyMode.OFFLINE, null) { throw AssertionError("cancelled") }
            shared.verify(TmkAuthVerifyMode.OFFLINE, null) { summary = it }
            if (!cancelAfterCache) shared.cancel(first)
            cacheStep!!(Result.success(false))
            if (cancelAfterCache) shared.cancel(first)
            // Completing the online step finishes the shared flight, which answers only the
            // request that was not cancelled.
            onlineStep!!(Result.success(Unit))
            assertTrue(summary!!.result.isSuccess)
        }
    }

    @Test
    fun normalizeErrorKeepsSdkErrorsAndCodes() {
        val sdk = TmkTranslationException(ErrorCodes.ROOM_CREATION_FAILED, "room")
        val cause = IllegalStateException("x")
        // An exception that is already a TmkTranslationException is returned unchanged.
        assertSame(sdk, TmkTranslationSDK.normalizeError(null, ErrorCodes.UNKNOWN_ERROR, "m", sdk))
        // A known SDK code is kept as the error code.
        assertEquals(ErrorCodes.SESSION_EXPIRED, TmkTranslationSDK.normalizeError(ErrorCodes.SESSION_EXPIRED, ErrorCodes.UNKNOWN_ERROR, "m", cause).errorCode)
        // A backend code such as 1003 is replaced by the fallback code, and the original exception
        // is kept as the cause.
        val wrapped = TmkTranslationSDK.normalizeError(1003, ErrorCodes.AUTHENTICATION_FAILED, "m", cause)
        assertEquals(ErrorCodes.AUTHENTICATION_FAILED, wrapped.errorCode)
        assertSame(cause, wrapped.cause)
        // With no code given, the fallback code is used.
        assertEquals(ErrorCodes.NETWORK_BUSINESS_ERROR, TmkTranslationSDK.normalizeError(null, ErrorCodes.NETWORK_BUSINESS_ERROR, "m", cause).errorCode)
    }
}
