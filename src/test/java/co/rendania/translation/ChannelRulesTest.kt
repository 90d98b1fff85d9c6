/*
 * Robolectric tests of channel rules, run signed in: the state machine's dropping of repeated and
 * stale states and its main-thread delivery, how SessionResultMerger combines online and offline
 * finals of one session, that a restarted PlaybackPuller keeps a single loop, case-insensitive
 * channel name checks, that audio pushed before a channel runs is dropped, and the errors of
 * channel creation. Tests that go through a room build a LISTEN room from English to German with
 * listenRoom and an online LISTEN channel for it with listenConfig.
 */
package co.rendania.translation

import android.os.Looper
import app.audio.ByteProcessor
import app.audio.PlaybackPuller
import app.translation.channel.ChannelNameValidator
import app.translation.channel.ChannelStateMachine
import app.translation.channel.SessionResultMerger
import app.cancel.TranslationListenerProxy
import co.rendania.sdk.common.models.SpeakerChannel
import co.rendania.sdk.common.models.SpeakerGender
import co.rendania.sdk.common.models.TmkSpeaker
import co.rendania.translation.config.TmkCreateChannelOptions
import co.rendania.translation.config.TmkTransChannelConfig
import co.rendania.translation.config.TmkTranslationRoomConfig
import co.rendania.translation.core.AbstractChannelEngine
import co.rendania.translation.enums.EngineType
import co.rendania.translation.enums.Scenario
import co.rendania.translation.enums.TmkTTSAudioCallbackThread
import co.rendania.translation.enums.TranslationMode
import co.rendania.translation.listener.CreateChannelCallback
import co.rendania.translation.listener.TmkTranslationListener
import co.rendania.translation.model.Result
import co.rendania.translation.model.TmkTranslationChannelState
import co.rendania.translation.model.TmkTranslationChannelStateReason
import co.rendania.translation.model.TmkTranslationChannelStateSnapshot
import co.rendania.translation.model.TmkTranslationRoom
import io.agora.cloud.Cloud
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class ChannelRulesTest : WithStandIns(signedIn = true) {
    /**
     * LISTEN room from en to de; listenConfig builds the matching channel config for it.
     */
    private fun listenRoom() =
        createRoom(TmkTranslationRoomConfig.Builder().setChannelScenario(Scenario.LISTEN).setSourceLang("en").setTargetLang("de").build()) as TmkTranslationRoom

    /**
     * Online LISTEN channel with one left, male speaker, bound to the given room; without a room,
     * creation fails with 2001106.
     */
    private fun listenConfig(room: TmkTranslationRoom) = TmkTransChannelConfig.Builder().setRoom(room).setMode(TranslationMode.ONLINE)
        .setScenario(Scenario.LISTEN).setSpeakers(listOf(TmkSpeaker(SpeakerChannel.LEFT, SpeakerGender.MALE))).build()

    /**
     * Ignores every callback, so each test overrides only the ones it checks.
     */
    private open class Quiet : TmkTranslationListener {
        override fun onRecognized(engine: AbstractChannelEngine?, result: Result?, isFinal: Boolean) {}
        override fun onTranslate(engine: AbstractChannelEngine?, result: Result?, isFinal: Boolean) {}
        override fun onAudioDataReceive(engine: AbstractChannelEngine?, result: Result?, audioData: ByteArray, audioOffsetMs: Int) {}
        override fun onError(errorCode: Int, errorMessage: String) {}
        override fun onEvent(eventName: String, payload: Any?) {}
        override fun onStateChanged(engine: AbstractChannelEngine?, snapshot: TmkTranslationChannelStateSnapshot) {}
    }

    /**
     * Of the four updates on the test thread only STARTING/START_REQUESTED and RUNNING/STARTED
     * reach the listener: the second RUNNING/STARTED is a repeat and the later STARTING is stale.
     * main=true in every entry shows each callback ran on the main looper.
     */
    @Test
    fun stateMachineDropsDuplicateAndStaleStatesAndNotifiesOnTheMainThread() {
        val seen = Collections.synchronizedList(mutableListOf<String>())
        val listener = object : Quiet() {
            override fun onStateChanged(engine: AbstractChannelEngine?, snapshot: TmkTranslationChannelStateSnapshot) {
                seen += "${snapshot.state}/${snapshot.reason} main=${Looper.myLooper() == Looper.getMainLooper()}"
            }
        }
        // The listener is read through the first lambda; the second does nothing here.
        val machine = ChannelStateMachine({ listener }, { _, _ -> })
        machine.updateState(null, TmkTranslationChannelState.STARTING, TmkTranslationChannelStateReason.START_REQUESTED, message = "start")
        machine.updateState(null, TmkTranslationChannelState.RUNNING, TmkTranslationChannelStateReason.STARTED, message = "rtm")
        machine.updateState(null, TmkTranslationChannelState.RUNNING, TmkTranslationChannelStateReason.STARTED, message = "rtc")
        machine.updateState(null, TmkTranslationChannelState.STARTING, TmkTranslationChannelStateReason.RTC_CONNECTING, message = "late")
        // From another thread: posted to the main thread, and only the newest snapshot is delivered there.
        thread {
            // The RECONNECTING snapshot with code 2001107 never reaches the listener, because the
            // next update supersedes it before the looper runs.
            machine.updateState(null, TmkTranslationChannelState.RECONNECTING, TmkTranslationChannelStateReason.NETWORK_UNAVAILABLE, 2001107, "lost")
            machine.updateState(null, TmkTranslationChannelState.RUNNING, TmkTranslationChannelStateReason.NETWORK_RESTORED, message = "back")
        }.join()
        // Runs the work posted from the other thread; without it the third entry would not be in
        // seen yet.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(
            listOf("STARTING/START_REQUESTED main=true", "RUNNING/STARTED main=true", "RUNNING/NETWORK_RESTORED main=true"),
            seen.toList(),
        )
    }

    /**
     * Each engine type sends a final recognition and a final translation for session s1. The first
     * engine's finals go on at once as non-final; when the other engine's arrive, the longer text
     * of each kind is delivered as final.
     */
    @Test
    fun mergerWaitsForBothEnginesFinalsAndKeepsRecognitionAndTranslationApart() {
        val seen = mutableListOf<String>()
        val merger = SessionResultMerger()
        // Wrapped in TranslationListenerProxy with the MAIN callback thread, which is why the main
        // looper is idled before the check.
        merger.listener = TranslationListenerProxy(object : Quiet() {
            override fun onRecognized(engine: AbstractChannelEngine?, result: Result?, isFinal: Boolean) {
                seen += "recognized $isFinal ${result?.data}"
            }
            override fun onTranslate(engine: AbstractChannelEngine?, result: Result?, isFinal: Boolean) {
                seen += "translate $isFinal ${result?.data}"
            }
        }, TmkTTSAudioCallbackThread.MAIN)
        // Engine with no behaviour; the merger tells online from offline results only by getType.
        fun engine(type: EngineType) = object : AbstractChannelEngine() {
            override fun getType() = type
            override fun init(context: android.content.Context, channelConfig: TmkTransChannelConfig, success: () -> Unit, fail: (code: Int, err: String?) -> Unit) {}
            override fun start() {}
            override fun stop() {}
            override fun release() {}
            override fun pushAudio(data: ByteArray, channelCount: Int, extraChunk: ByteArray?) {}
        }
        val config = TmkTransChannelConfig.Builder().build()
        // All four results are final and share session s1, so they belong to one utterance.
        fun final(text: String) = Result.Builder().setSessionId("s1").setIsLast(true).setData(text).build()
        // Offline finals come first and are passed on as non-final in arrival order, translation
        // before recognition.
        merger.pushTranslation(engine(EngineType.OFFLINE), config, final("hallo welt"))
        merger.pushRecognition(engine(EngineType.OFFLINE), config, final("hello world"))
        // Completes the recognition pair: "hello world" (11 characters) beats "hello" (5), so it
        // goes out as final.
        merger.pushRecognition(engine(EngineType.ONLINE), config, final("hello"))
        // Completes the translation pair: "hallo welt" (10 characters) beats "hallo" (5).
        merger.pushTranslation(engine(EngineType.ONLINE), config, final("hallo"))
        shadowOf(Looper.getMainLooper()).idle()
        // A final waits (not final) for the other engine's; without scores the longer recognition and translation win.
        assertEquals(
            listOf("translate false hallo welt", "recognized false hello world", "recognized true hello world", "translate true hallo welt"),
            seen,
        )
    }

    /**
     * Stops the first pull loop after 100 ms and starts a second one at once; within 2 s the first
     * must have ended while the second is still running.
     */
    @Test
    fun playbackPullerRestartedWithinAnIntervalRunsOneLoop() {
        val pulls = ByteProcessor { _, _ -> 0 }
        // PlaybackPuller.start blocks its thread while its loop runs, so each start gets a thread
        // of its own and isAlive shows which loop is left.
        val first = thread { PlaybackPuller.start(pulls, 300, 16_000, 1, 2) }
        Thread.sleep(100)
        PlaybackPuller.stop()
        val second = thread { PlaybackPuller.start(pulls, 300, 16_000, 1, 2) }
        // The first loop wakes from its sleep after the new start and ends; the new one goes on.
        first.join(2_000)
        assertFalse(first.isAlive)
        assertTrue(second.isAlive)
        PlaybackPuller.stop()
        second.join(2_000)
    }

    /**
     * Blank entries in the list count as no names, names are compared after trimming and ignoring
     * case, and a blank candidate is rejected even against an empty list.
     */
    @Test
    fun aChannelNameIsUniqueAgainstNoNamesAndIgnoresCase() {
        assertTrue(ChannelNameValidator.isUniqueName(arrayListOf(" ", ""), "Room"))
        assertFalse(ChannelNameValidator.isUniqueName(arrayListOf("room"), " Room "))
        assertFalse(ChannelNameValidator.isUniqueName(arrayListOf(), " "))
    }

    /**
     * Audio pushed after join but before start is not published: the tap has seen 0 bytes 200 ms
     * after RUNNING, and only the 640 bytes pushed afterwards reach the room.
     */
    @Test
    fun audioPushedBeforeTheChannelRunsIsDropped() {
        val room = listenRoom()
        val published = AtomicInteger()
        // Counts the PCM bytes published into the room.
        val tap = Cloud.AudioTap { _, _, pcm, _, _ -> published.addAndGet(pcm.size) }
        Cloud.addTap(room.roomId, tap)
        val channel = TmkTranslationChannel(listenConfig(room), RuntimeEnvironment.getApplication())
        val joined = AtomicReference<String>()
        // Joins with the room's dialog response once init succeeds; success stores "joined", any
        // error stores "code message", so the assertion shows the failure.
        channel.initAsync({ channel.joinAsync(room.dialogResponse()!!, onSuccess = { joined.set("joined") }, onError = { c, m -> joined.set("$c $m") }) }, { c, m -> joined.set("$c $m") })
        assertEquals("joined", await(joined))
        channel.pushStreamAudioData(ByteArray(640), 1, null)
        val ready = AtomicReference<String>()
        channel.start({ ready.set("started") }, { c, m -> ready.set("$c $m") })
        assertEquals("started", await(ready))
        waitFor { channel.currentRuntimeState().state == TmkTranslationChannelState.RUNNING }
        // Leaves time for early audio to show up, so the zero check can catch it.
        Thread.sleep(200)
        assertEquals(0, published.get())
        channel.pushStreamAudioData(ByteArray(640), 1, null)
        waitFor { published.get() == 640 }
        channel.destroy()
        // Removes the tap so it counts no audio of later tests.
        Cloud.removeTap(room.roomId, tap)
    }

    /**
     * Without a room, creation fails with 2001106; with a room and a 1 ms timeout, moving the
     * clock 5 ms makes it fail with 2001107 and leaves room.activeChannel null.
     */
    @Test
    fun channelCreationTimesOutAndAChannelNeedsACreatedRoom() {
        val outcome = AtomicReference<Any>()
        val callback = object : CreateChannelCallback {
            override fun onSuccess(channel: TmkTranslationChannel) = outcome.set(channel)
            override fun onError(errorCode: Int, exception: Exception) = outcome.set(errorCode)
        }
        // This config has no room, so creation fails with 2001106.
        TmkTranslationSDK.createChannel(TmkTransChannelConfig.Builder().setMode(TranslationMode.ONLINE).build(), callback)
        assertEquals(2001106, await(outcome))

        val room = listenRoom()
        // Cleared so that the next wait reads the second creation's outcome and not the earlier
        // 2001106.
        outcome.set(null)
        TmkTranslationSDK.createChannel(listenConfig(room), callback, TmkCreateChannelOptions(timeoutMs = 1))
        // The timeout is due before any later main-thread step of the creation.
        ShadowSystemClock.advanceBy(Duration.ofMillis(5))
        assertEquals(2001107, await(outcome))
        // A creation that timed out leaves no channel attached to the room.
        assertTrue(room.activeChannel == null)
    }
}
