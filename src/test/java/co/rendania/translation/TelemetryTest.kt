package co.rendania.translation

import android.os.Looper
import app.session.TmkLingCastTelemetryContext
import app.telemetry.AudioTraceSession
import co.rendania.sdk.trackevent.TmkTrackEvent
import co.rendania.translation.config.TmkDiagnosisConfig
import co.rendania.translation.config.TmkTransGlobalConfig
import co.rendania.translation.config.TmkTranslationRoomConfig
import co.rendania.translation.enums.Scenario
import co.rendania.translation.listener.AuthCallback
import co.rendania.translation.listener.CreateRoomCallback
import co.rendania.translation.model.TmkTranslationRoom
import com.ft.sdk.FTRUMGlobalManager
import keystore.AndroidKeyStoreProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.ServiceStandIn
import java.time.Duration
import java.util.concurrent.atomic.AtomicReference

/** Track events reach the analytics stand-in (com.ft.sdk), which keeps them; none is printed. */
@RunWith(RobolectricTestRunner::class)
class TelemetryTest {
    private lateinit var server: ServiceStandIn

    @Before
    fun startStandIns() {
        AndroidKeyStoreProvider.install()
        server = ServiceStandIn.start()
        val done = AtomicReference<Any>()
        val config = TmkTransGlobalConfig.Builder().setAuth("app-1", "secret-1").setNetworkBaseURL(server.baseUrl())
            .setDiagnosisConfig(TmkDiagnosisConfig(enabled = false)).build()
        TmkTranslationSDK.init(RuntimeEnvironment.getApplication(), config, object : AuthCallback {
            override fun onSuccess() = done.set(true)
            override fun onError(errorCode: Int, error: Exception) = done.set(errorCode)
        })
        await(done)
    }

    @After
    fun stopStandIns() = server.close()

    private fun <T> await(ref: AtomicReference<T>): T {
        val deadline = System.currentTimeMillis() + 30_000
        while (ref.get() == null) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < deadline) { "no callback" }
            Thread.sleep(5)
        }
        return ref.get()
    }

    /** The room, or the error code. */
    private fun createRoom(): Any {
        val outcome = AtomicReference<Any>()
        val config = TmkTranslationRoomConfig.Builder().setScenario(Scenario.ONE_TO_ONE)
            .setSourceLang("en-US").setTargetLang("ja-JP").build()
        TmkTranslationSDK.createRoom(config, object : CreateRoomCallback {
            override fun onSuccess(room: TmkTranslationRoom) = outcome.set(room)
            override fun onError(code: Int, e: TmkTranslationException) = outcome.set(code)
        })
        return await(outcome)
    }

    /** The actions the analytics stand-in kept while [block] ran. */
    private fun tracked(block: () -> Unit): List<FTRUMGlobalManager.Action> {
        val before = FTRUMGlobalManager.get().keptActions().size
        block()
        return FTRUMGlobalManager.get().keptActions().drop(before)
    }

    @Test
    fun aCreatedRoomIsTracked() {
        lateinit var room: TmkTranslationRoom
        val actions = tracked { room = createRoom() as TmkTranslationRoom }
        assertTrue(actions.any { it.properties.containsValue(room.roomId) })
        TmkTrackEvent.flush()
        assertTrue(actions.all { it.synced })
    }

    @Test
    fun aSessionReportsItsStepTimesOnceAndEndsWhenReplaced() {
        val context = TmkLingCastTelemetryContext(sourceLanguage = "en-US", targetLanguage = "ja-JP")
        val session = TmkTranslationSDK.getOrCreateLingCastTelemetry(context)
        assertSame(session, TmkTranslationSDK.getOrCreateLingCastTelemetry(context.copy(targetLanguage = "fr-FR")))
        // The step-times summary is the one action with times (Long values) in it.
        fun List<FTRUMGlobalManager.Action>.summaries() = map { a -> a.properties.values.filterIsInstance<Long>() }.filter { it.isNotEmpty() }

        val steps = tracked {
            session.recordCreateDialog(100, true, "room-1", null, null)
            session.markFirstSeen()
            session.recordJoinRoom(true)
            session.markLastSeen()
            session.recordSubscribe(true)
            session.recordSubscribe(true)
        }.summaries()
        // Once, each step timed from its own start (not from the epoch).
        assertEquals(1, steps.size)
        assertTrue(steps.single().all { it in 0..60_000 })
        // A new dialog creation starts a new count.
        assertEquals(1, tracked { session.recordCreateDialog(50, true, "room-2", null, null); session.recordSubscribe(true) }.summaries().size)

        // A new room's session replaces this one, which ends: its open trace is sent, and it keeps no new one.
        session.startTrace("trace-1", "en-US", "ja-JP", "", "", 0)
        assertTrue(tracked { createRoom() }.any { it.properties.containsValue("trace-1") })
        assertNotSame(session, TmkTranslationSDK.getOrCreateLingCastTelemetry(context))
        assertEquals(0, tracked { session.startTrace("trace-2", "en-US", "ja-JP", "", "", 0); session.completeTrace("trace-2") }.size)
    }

    @Test
    fun anAudioTraceTakesOnlyItsOwnCallsAndEndsOnTimeout() {
        val trace = AudioTraceSession("client", "1.0", "en-US", "ja-JP")
        val ended = mutableListOf<String>()
        assertTrue(trace.startAudio("left", "t-1") { ended += it })
        assertFalse(trace.startAudio("right", "t-2") { ended += it })
        // Calls for another trace are ignored; the stages reached are sent when it finishes.
        trace.finishSession("t-2")
        trace.markSegmentStart("t-1")
        trace.markSegmentEnd("t-1")
        val sent = tracked { trace.finishSession("t-1") }
        assertEquals(listOf("left"), ended)
        assertTrue(sent.size == 4 && sent.all { it.properties.containsValue("t-1") })

        // Unfinished after 20 s: closed, its result given, and a new trace may start.
        trace.startAudio("right", "t-3") { ended += it }
        assertTrue(tracked { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21)) }.any { it.properties.containsValue("t-3") })
        assertEquals(listOf("left", "right"), ended)
        assertTrue(trace.startAudio("left", "t-4") {})
    }
}
