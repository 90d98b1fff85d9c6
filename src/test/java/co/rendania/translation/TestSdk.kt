package co.rendania.translation

import android.os.Looper
import co.rendania.sdk.common.models.SpeakerChannel
import co.rendania.sdk.common.models.SpeakerGender
import co.rendania.sdk.common.models.TmkSpeaker
import co.rendania.translation.config.TmkDiagnosisConfig
import co.rendania.translation.config.TmkTransGlobalConfig
import co.rendania.translation.config.TmkTranslationRoomConfig
import co.rendania.translation.enums.Scenario
import co.rendania.translation.listener.AuthCallback
import co.rendania.translation.listener.CreateRoomCallback
import co.rendania.translation.model.TmkTranslationRoom
import keystore.AndroidKeyStoreProvider
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.ServiceStandIn
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.PI
import kotlin.math.sin

/** Set-up the SDK tests share: the stand-ins, sign-in, rooms, and waiting for callbacks on the main looper. */

/** Installs the keystore stand-in and starts the service stand-in. */
internal fun startStandIns(): ServiceStandIn {
    AndroidKeyStoreProvider.install()
    return ServiceStandIn.start()
}

/** A test class with the stand-ins started before each test (and, if [signedIn], the SDK signed in), stopped after it. */
abstract class WithStandIns(private val signedIn: Boolean = false) {
    protected lateinit var server: ServiceStandIn

    @Before
    fun startStandInsFirst() {
        server = startStandIns()
        if (signedIn) assertNull(signIn(globalConfig(server.baseUrl())))
    }

    @After
    fun stopStandIns() = server.close()
}

/** The SDK's config for the stand-in at [baseUrl], diagnosis off; [more] sets the rest. */
internal fun globalConfig(baseUrl: String, appId: String = "app-1", more: TmkTransGlobalConfig.Builder.() -> Unit = {}) =
    TmkTransGlobalConfig.Builder().setAuth(appId, "secret-1").setNetworkBaseURL(baseUrl)
        .setDiagnosisConfig(TmkDiagnosisConfig(enabled = false)).apply(more).build()

/** Runs init and waits for its outcome: null when signed in, else the error code and exception. */
internal fun signIn(config: TmkTransGlobalConfig): Pair<Int, Exception>? {
    val outcome = AtomicReference<kotlin.Result<Pair<Int, Exception>?>>()
    TmkTranslationSDK.init(RuntimeEnvironment.getApplication(), config, object : AuthCallback {
        override fun onSuccess() = outcome.set(kotlin.Result.success(null))
        override fun onError(errorCode: Int, error: Exception) = outcome.set(kotlin.Result.success(errorCode to error))
    })
    return await(outcome).getOrThrow()
}

/** Waits, idling the main looper (where callbacks land), until [ref] is set or [until] holds. */
internal fun <T> await(ref: AtomicReference<T>, timeoutMs: Long = 30_000, until: () -> Boolean = { ref.get() != null }): T {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!until()) {
        shadowOf(Looper.getMainLooper()).idle()
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(5)
    }
    return ref.get()
}

internal fun waitFor(until: () -> Boolean) = await(AtomicReference(Unit), until = until)

/** [scenario] from [source] to German, a male speaker left and a female one right. */
internal fun roomConfig(scenario: Scenario, source: String = "en") = TmkTranslationRoomConfig.Builder()
    .setChannelScenario(scenario).setSourceLang(source).setTargetLang("de")
    .setSpeakers(listOf(TmkSpeaker(SpeakerChannel.LEFT, SpeakerGender.MALE), TmkSpeaker(SpeakerChannel.RIGHT, SpeakerGender.FEMALE)))
    .build()

/** The room, or the error code and exception, handed to CreateRoomCallback (on the main thread). */
internal fun createRoom(config: TmkTranslationRoomConfig): Any {
    val outcome = AtomicReference<Any>()
    TmkTranslationSDK.createRoom(config, object : CreateRoomCallback {
        override fun onSuccess(room: TmkTranslationRoom) = outcome.set(room.also { check(Looper.myLooper() == Looper.getMainLooper()) })
        override fun onError(code: Int, e: TmkTranslationException) = outcome.set(code to e)
    })
    return await(outcome)
}

internal fun room(scenario: Scenario) = createRoom(roomConfig(scenario)) as TmkTranslationRoom

/** 16 kHz mono PCM: bursts of a tone with silences between them. */
internal fun speech(bursts: Int, burstMs: Int = 600, silenceMs: Int = 500): ByteArray {
    val samples = ShortArray((bursts * (burstMs + silenceMs) + silenceMs) * 16)
    for (b in 0 until bursts) {
        val start = (silenceMs + b * (burstMs + silenceMs)) * 16
        for (i in 0 until burstMs * 16) samples[start + i] = (8000 * sin(2 * PI * 300 * i / 16000.0)).toInt().toShort()
    }
    return ByteArray(samples.size * 2).also { out -> samples.forEachIndexed { i, s -> out[2 * i] = s.toByte(); out[2 * i + 1] = (s.toInt() shr 8).toByte() } }
}
