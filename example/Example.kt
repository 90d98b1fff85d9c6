import android.os.Looper
import app.registry.EntryRegistry
import co.rendania.translation.TmkAuthVerifyMode
import co.rendania.translation.TmkTranslationException
import co.rendania.translation.TmkTranslationException.ErrorCodes
import co.rendania.translation.TmkTranslationSDK
import co.rendania.translation.auth.AuthResult
import co.rendania.translation.auth.AuthVerificationSummary
import co.rendania.translation.config.TmkDiagnosisConfig
import co.rendania.translation.config.TmkTransGlobalConfig
import co.rendania.translation.listener.AuthCallback
import app.constants.RoomConfigUpdater
import co.rendania.sdk.common.models.SpeakerChannel
import co.rendania.sdk.common.models.SpeakerGender
import co.rendania.sdk.common.models.TmkSpeaker
import co.rendania.translation.config.TmkTranslationRoomConfig
import co.rendania.translation.enums.Scenario
import co.rendania.translation.enums.TmkOnlineTranslateEngine
import co.rendania.translation.enums.TmkRoomScenario
import co.rendania.translation.listener.ActionCallback
import co.rendania.translation.listener.CreateRoomCallback
import co.rendania.translation.model.Result
import co.rendania.translation.model.TmkTranslationRoom
import kotlinx.coroutines.runBlocking
import keystore.AndroidKeyStoreProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.ServiceStandIn
import java.util.concurrent.atomic.AtomicReference

/** Plays the app: starts the stand-ins, starts the SDK against them and prints each step's result. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        AndroidKeyStoreProvider.install() // the host's keystore, which Robolectric lacks
        ServiceStandIn.start().use { server ->
            println("service stand-in at ${server.baseUrl()}")
            fun config(appId: String) = TmkTransGlobalConfig.Builder()
                .setAuth(appId, "example-secret")
                .setNetworkBaseURL(server.baseUrl())
                .setDiagnosisConfig(TmkDiagnosisConfig(enabled = false))
                .build()

            println("sign-in: " + signIn(config("example-app")))
            println("token issued: ${TmkTranslationSDK.currentAuthSnapshot().token}")
            for (mode in TmkAuthVerifyMode.values()) {
                val summary = AtomicReference<AuthVerificationSummary>()
                TmkTranslationSDK.verifyAuth(mode, { summary.set(it) })
                println("verify $mode: " + describe(await(summary)))
            }

            // Rooms (a newer room replaces, and closes, the older one) and their settings.
            val oneToOne = createRoom(Scenario.ONE_TO_ONE, "en") as TmkTranslationRoom
            val listen = createRoom(Scenario.LISTEN, "en") as TmkTranslationRoom
            for (room in listOf(oneToOne, listen)) println("room ${room.roomId}: ${room.dialogResponse()?.apiKind}, rtc app id ${room.dialogResponse()?.rtcAppId}")
            println("translate engine: " + action { listen.updateTranslateEngine(TmkOnlineTranslateEngine.AUTOMATIC, it) })
            println("scenario: " + action { listen.updateScenario(TmkRoomScenario.OFFLINE, it) })
            runBlocking {
                println("locales: " + RoomConfigUpdater.updateRoomLocale(listen.roomId, listOf("ja"), listOf("fr")))
                println("tts: " + RoomConfigUpdater.updateRoomTts(listen.roomId, listOf(TmkSpeaker(SpeakerChannel.LEFT, SpeakerGender.FEMALE))))
            }
            println("stand-in holds: " + server.rooms()[listen.roomId]!!.deepCopy().apply { remove("rtc") })
            println("unknown room: " + action { TmkTranslationRoom("no-such-room").updateScenario(TmkRoomScenario.OFFLINE, it) })
            println("blank locale: " + createRoom(Scenario.ONE_TO_ONE, " "))
            TmkTranslationSDK.releaseRoom(listen)
            while (server.rooms()[listen.roomId]?.get("closed")?.asBoolean != true) Thread.sleep(5)
            println("closed: " + server.rooms().mapValues { it.value.get("closed") })

            println("sign-in without an app id: " + signIn(config("")))

            val known = TmkTranslationException(ErrorCodes.NETWORK_INVALID_URL, "example")
            if (EntryRegistry.cache.containsKey(known.errorCode)) {
                println("error ${known.errorCode}: ${known.getCategory()} ${known.getConstantName()} / ${known.getEnglishDescription()} / ${known.getChineseDescription()}")
            }
            val unknown = TmkTranslationException(4040404, "example")
            println("error ${unknown.errorCode}: ${unknown.getCategory()} (the fallback descriptor; its texts are hidden strings, not printed)")
        }
    }

    private fun signIn(config: TmkTransGlobalConfig): String {
        val outcome = AtomicReference<String>()
        TmkTranslationSDK.init(RuntimeEnvironment.getApplication(), config, object : AuthCallback {
            override fun onSuccess() = outcome.set("onSuccess")
            override fun onError(errorCode: Int, error: Exception) =
                outcome.set("onError $errorCode (cause: ${error.cause?.message})")
        })
        return await(outcome)
    }

    /** Callbacks land on the main thread: run its looper until one arrives. */
    private fun <T> await(ref: AtomicReference<T>): T {
        while (ref.get() == null) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return ref.get()
    }

    private fun createRoom(scenario: Scenario, source: String): Any {
        val outcome = AtomicReference<Any>()
        val config = TmkTranslationRoomConfig.Builder().setChannelScenario(scenario).setSourceLang(source).setTargetLang("de").build()
        TmkTranslationSDK.createRoom(config, object : CreateRoomCallback {
            override fun onSuccess(room: TmkTranslationRoom) = outcome.set(room)
            override fun onError(code: Int, e: TmkTranslationException) = outcome.set("onError $code (service code ${e.actualErrorCode}: ${e.actualErrorMessage})")
        })
        return await(outcome)
    }

    private fun action(start: (ActionCallback) -> Unit): String {
        val outcome = AtomicReference<String>()
        start(object : ActionCallback {
            override fun onSuccess(result: Result) = outcome.set("onSuccess ${result.extraData?.values}") // values only: the keys are hidden strings
            override fun onError(code: Int, ex: Exception) = outcome.set("onError $code (service code ${(ex as TmkTranslationException).actualErrorCode})")
        })
        return await(outcome)
    }

    private fun describe(s: AuthVerificationSummary): String {
        fun name(r: AuthResult) = r::class.simpleName
        val error = s.result.exceptionOrNull() as? TmkTranslationException
        return "online=${name(s.onlineAuth)} offline=${name(s.offlineAuth)} token=${s.verifiedToken?.take(12)}... " +
            (if (error == null) "result=success" else "result=error ${error.errorCode}")
    }
}
