/*
 * Sends four kinds of room configuration change (locales, TTS speakers, translate engine,
 * scenario) to a server through one shared ApiRequestRunner and turns every outcome into a
 * SpeechResponse instead of throwing. Each public method follows the same path: reject a blank
 * roomId, build a request object, log it, call the runner under TimeoutConfig.timeoutMillis, then
 * map the result. A response code of 0 means success. Any other code, a timeout or a thrown
 * exception each give a failure response with its own code and message; only the caller's own
 * cancellation is passed on.
 */
package app.constants

import app.crypto2.StringDecryptor
import app.log.LogFacade
import app.registry.TimeoutConfig
import app.room2.ApiRequestRunner
import app.room2.RoomScenarioUpdate
import app.room2.RoomTtsUpdate
import app.room2.UpdateRoomEngineLambda
import app.room2.UpdateRoomLocaleLambda
import co.rendania.sdk.common.models.TmkSpeaker
import co.rendania.sdk.lingcast.net.model.RoomLocaleReq
import co.rendania.sdk.lingcast.net.model.RoomScenarioReq
import co.rendania.sdk.lingcast.net.model.RoomTtsPatchReq
import co.rendania.sdk.lingcast.net.model.SpeechResponse
import co.rendania.sdk.lingcast.net.model.TranslateEngineReq
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeout
import net.ResponseException
import co.rendania.translation.TmkTranslationException.ErrorCodes

/**
 * 更新房间配置
 */
object RoomConfigUpdater {
    private val TAG = RoomConfigUpdater::class.java.simpleName

    /**
     * The runner is built only on first use and then shared by all four update methods, so a
     * single instance serves every call.
     */
    internal val helperLazy: Lazy<ApiRequestRunner> = lazy { ApiRequestRunner() }

    private val  helper: ApiRequestRunner
        get() = helperLazy.value
    /**
     * 更新房间语言配置
     */
    suspend fun updateRoomLocale(roomId: String, locales: List<String>, targetLocales: List<String>): SpeechResponse {
        // The early return inside the try leaves the whole function at once, so a blank roomId
        // never reaches request building or the network.
        return try {
            // Only the roomId is checked, and whitespace-only counts as blank; an empty locale list
            // is still sent on.
            if (roomId.isBlank()) {
                return SpeechResponse(false, ErrorCodes.INVALID_STATE, StringDecryptor.stringFog.decrypt(
                    byteArrayOf(4, -38, 117, -97, 51, 124, 11, -102, 5, -107, 127, -97, 13, 103, 82),
                    byteArrayOf(118, -75, 26, -14, 125, 19, 43, -13)))
            }
            val req = RoomLocaleReq.create(locales, targetLocales)
            LogFacade.le(TAG, "updateRoomLocale req: $req")
            // withTimeout cancels the call and throws TimeoutCancellationException once
            // TimeoutConfig.timeoutMillis passes, and the catch below handles that.
            val resp = withTimeout(TimeoutConfig.timeoutMillis) { helper.executeWithRetry(UpdateRoomLocaleLambda(helper, roomId, req)) }
            // Server failures keep the server's own code and message, so callers can tell them
            // apart from the local codes used for a blank roomId, a timeout or an exception.
            if (resp.code == 0) {
                LogFacade.le(TAG, "updateRoomLocale success: $locales -> $targetLocales")
                SpeechResponse(true, 0)
            } else {
                LogFacade.lw(TAG, "updateRoomLocale failed: ${resp.message}")
                SpeechResponse(false, resp.code, resp.message)
            }
        } catch (e: TimeoutCancellationException) {
            // This catch must stay above the Exception catch. TimeoutCancellationException is
            // itself an Exception, so swapping them would report timeouts as 2001999 rather than
            // 2001107.
            val msg = "updateRoomLocale timeout after ${TimeoutConfig.timeoutMillis}ms"
            LogFacade.lw(TAG, msg)
            SpeechResponse(false, ErrorCodes.NETWORK_UNAVAILABLE, msg)
        } catch (e: Exception) {
            // The caller's own cancellation is passed on, not mapped to a response.
            currentCoroutineContext().ensureActive()
            // Every other exception, including ones thrown while building the request, is logged
            // and mapped by toSpeechResponse.
            LogFacade.lw(TAG, "updateRoomLocale error: $e")
            e.toSpeechResponse()
        }
    }

    /**
     * 更新房间 TTS 音色配置
     */
    suspend fun updateRoomTts(roomId: String, speakers: List<TmkSpeaker>): SpeechResponse {
        return try {
            if (roomId.isBlank()) {
                return SpeechResponse(false, ErrorCodes.INVALID_STATE, StringDecryptor.stringFog.decrypt(
                    byteArrayOf(-92, 124, 95, -26, 5, 113, -100, 28, -91, 51, 85, -26, 59, 106, -59),
                    byteArrayOf(-42, 19, 48, -117, 75, 30, -68, 117)))
            }
            // Unlike the locale update, this request is built from one list of speakers.
            val req = RoomTtsPatchReq.fromSpeakers(speakers)
            LogFacade.le(TAG, "updateRoomTts req: $req")
            val resp = withTimeout(TimeoutConfig.timeoutMillis) { helper.executeWithRetry(RoomTtsUpdate(helper, roomId, req)) }
            if (resp.code == 0) {
                LogFacade.le(TAG, "updateRoomTts success: $speakers")
                SpeechResponse(true, 0)
            } else {
                LogFacade.lw(TAG, "updateRoomTts failed: ${resp.message}")
                SpeechResponse(false, resp.code, resp.message)
            }
        } catch (e: TimeoutCancellationException) {
            val msg = "updateRoomTts timeout after ${TimeoutConfig.timeoutMillis}ms"
            LogFacade.lw(TAG, msg)
            SpeechResponse(false, ErrorCodes.NETWORK_UNAVAILABLE, msg)
        } catch (e: Exception) {
            // The caller's own cancellation is passed on, not mapped to a response.
            currentCoroutineContext().ensureActive()
            LogFacade.lw(TAG, "updateRoomTts error: $e")
            e.toSpeechResponse()
        }
    }

    /**
     * 更新房间翻译引擎配置
     */
    suspend fun updateTranslateEngine(roomId: String, engine: String): SpeechResponse {
        return try {
            if (roomId.isBlank()) {
                return SpeechResponse(false, ErrorCodes.INVALID_STATE, StringDecryptor.stringFog.decrypt(
                    byteArrayOf(-13, -91, -40, -39, -98, -116, 61, 1, -14, -22, -46, -39, -96, -105, 100),
                    byteArrayOf(-127, -54, -73, -76, -48, -29, 29, 104)))
            }
            // The request body carries only engine. The roomId is passed to the runner on its own
            // and selects the target.
            val req = TranslateEngineReq(engine)
            LogFacade.le(TAG, "updateTranslateEngine req: $req")
            val resp = withTimeout(TimeoutConfig.timeoutMillis) { helper.executeWithRetry(UpdateRoomEngineLambda(helper, roomId, req)) }
            if (resp.code == 0) {
                LogFacade.le(TAG, "updateTranslateEngine success: $engine")
                SpeechResponse(true, 0)
            } else {
                LogFacade.lw(TAG, "updateTranslateEngine failed: ${resp.message}")
                SpeechResponse(false, resp.code, resp.message)
            }
        } catch (e: TimeoutCancellationException) {
            val msg = "updateTranslateEngine timeout after ${TimeoutConfig.timeoutMillis}ms"
            LogFacade.lw(TAG, msg)
            SpeechResponse(false, ErrorCodes.NETWORK_UNAVAILABLE, msg)
        } catch (e: Exception) {
            // The caller's own cancellation is passed on, not mapped to a response.
            currentCoroutineContext().ensureActive()
            LogFacade.lw(TAG, "updateTranslateEngine error: $e")
            e.toSpeechResponse()
        }
    }

    /**
     * 更新房间场景配置
     */
    suspend fun updateRoomScenario(roomId: String, scenario: String): SpeechResponse {
        return try {
            if (roomId.isBlank()) {
                return SpeechResponse(false, ErrorCodes.INVALID_STATE, StringDecryptor.stringFog.decrypt(
                    byteArrayOf(-47, -98, 127, 25, 17, -88, 109, 120, -48, -47, 117, 25, 47, -77, 52),
                    byteArrayOf(-93, -15, 16, 116, 95, -57, 77, 17)))
            }
            // Built the same way as the translate-engine request, with scenario as its only content.
            val req = RoomScenarioReq(scenario)
            LogFacade.le(TAG, "updateRoomScenario req: $req")
            val resp = withTimeout(TimeoutConfig.timeoutMillis) { helper.executeWithRetry(RoomScenarioUpdate(helper, roomId, req)) }
            if (resp.code == 0) {
                LogFacade.le(TAG, "updateRoomScenario success: $scenario")
                SpeechResponse(true, 0)
            } else {
                LogFacade.lw(TAG, "updateRoomScenario failed: ${resp.message}")
                SpeechResponse(false, resp.code, resp.message)
            }
        } catch (e: TimeoutCancellationException) {
            val msg = "updateRoomScenario timeout after ${TimeoutConfig.timeoutMillis}ms"
            LogFacade.lw(TAG, msg)
            SpeechResponse(false, ErrorCodes.NETWORK_UNAVAILABLE, msg)
        } catch (e: Exception) {
            // The caller's own cancellation is passed on, not mapped to a response.
            currentCoroutineContext().ensureActive()
            LogFacade.lw(TAG, "updateRoomScenario error: $e")
            e.toSpeechResponse()
        }
    }

    /**
     * A ResponseException keeps the code and message from its type. Any other exception becomes
     * 2001999 with its message, or toString() when the message is null, so the result always
     * carries some text.
     */
    private fun Exception.toSpeechResponse(): SpeechResponse =
        if (this is ResponseException) SpeechResponse(
            false,
            this.type.code,
            this.type.message
        ) else SpeechResponse(
            false,
            ErrorCodes.UNKNOWN_ERROR,
            this.message ?: this.toString()
        )
}
