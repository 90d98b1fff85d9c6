package co.rendania.translation

import android.os.Looper
import app.session.TmkLingCastTelemetryContext
import app.telemetry.AudioTraceSession
import co.rendania.sdk.common.models.SpeakerChannel
import co.rendania.sdk.common.models.SpeakerGender
import co.rendania.sdk.common.models.TmkSpeaker
import co.rendania.sdk.trackevent.TmkTrackEvent
import co.rendania.translation.config.TmkTransChannelConfig
import co.rendania.translation.config.TmkTranslationRoomConfig
import co.rendania.translation.enums.Scenario
import co.rendania.translation.enums.TranslationMode
import co.rendania.translation.listener.CreateChannelCallback
import co.rendania.translation.model.TmkTranslationChannelState
import co.rendania.translation.model.TmkTranslationRoom
import com.ft.sdk.FTRUMGlobalManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.atomic.AtomicReference

/** Track events reach the analytics stand-in (com.ft.sdk), which keeps them; none is printed. */
@RunWith(RobolectricTestRunner::class)
class TelemetryTest : WithStandIns(signedIn = true) {
    /** The room, or the error code and exception. */
    private fun newRoom() = createRoom(TmkTranslationRoomConfig.Builder().setScenario(Scenario.ONE_TO_ONE)
        .setSourceLang("en-US").setTargetLang("ja-JP").build())

    /** The actions the analytics stand-in kept while [block] ran. */
    private fun tracked(block: () -> Unit): List<FTRUMGlobalManager.Action> {
        val before = FTRUMGlobalManager.get().keptActions().size
        block()
        return FTRUMGlobalManager.get().keptActions().drop(before)
    }

    /** The step-times summaries: the actions with times (Long values) in them. */
    private fun List<FTRUMGlobalManager.Action>.summaries() = map { a -> a.properties.values.filterIsInstance<Long>() }.filter { it.isNotEmpty() }

    @Test
    fun aCreatedRoomIsTracked() {
        lateinit var room: TmkTranslationRoom
        val actions = tracked { room = newRoom() as TmkTranslationRoom }
        assertTrue(actions.any { it.properties.containsValue(room.roomId) })
        TmkTrackEvent.flush()
        assertTrue(actions.all { it.synced })
    }

    @Test
    fun aSessionReportsItsStepTimesOnceAndEndsWhenReplaced() {
        val context = TmkLingCastTelemetryContext(sourceLanguage = "en-US", targetLanguage = "ja-JP")
        val session = TmkTranslationSDK.getOrCreateLingCastTelemetry(context)
        assertSame(session, TmkTranslationSDK.getOrCreateLingCastTelemetry(context.copy(targetLanguage = "fr-FR")))

        val steps = tracked {
            session.recordCreateDialog(100, true, "room-1", null, null)
            session.markJoinRoomStart()
            session.recordJoinRoom(true)
            session.markSubscribeStart()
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
        assertTrue(tracked { newRoom() }.any { it.properties.containsValue("trace-1") })
        assertNotSame(session, TmkTranslationSDK.getOrCreateLingCastTelemetry(context))
        assertEquals(0, tracked { session.startTrace("trace-2", "en-US", "ja-JP", "", "", 0); session.completeTrace("trace-2") }.size)
    }

    @Test
    fun aChannelInACreatedRoomReportsItsStepTimesOnce() {
        val room = room(Scenario.LISTEN)
        val created = AtomicReference<TmkTranslationChannel>()
        val config = TmkTransChannelConfig.Builder().setRoom(room).setMode(TranslationMode.ONLINE).setScenario(Scenario.LISTEN)
            .setSpeakers(listOf(TmkSpeaker(SpeakerChannel.LEFT, SpeakerGender.MALE))).build()
        val summariesBefore = FTRUMGlobalManager.get().keptActions().summaries().size
        val steps = tracked {
            TmkTranslationSDK.createChannel(config, object : CreateChannelCallback {
                override fun onSuccess(channel: TmkTranslationChannel) = created.set(channel)
                override fun onError(errorCode: Int, exception: Exception) = throw exception
            })
            // The RTM connection can make the channel RUNNING before its sign-in reports the step times.
            waitFor {
                created.get()?.currentRuntimeState()?.state == TmkTranslationChannelState.RUNNING &&
                    FTRUMGlobalManager.get().keptActions().summaries().size > summariesBefore
            }
        }.summaries()
        // Dialog, join and subscribe, each timed from its own start (not from the epoch).
        assertEquals(1, steps.size)
        assertTrue(steps.single().all { it in 0..60_000 })
        created.get().destroy()
        // The channel's sign-in ended the room's telemetry session; a new room starts the next one.
        newRoom()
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
