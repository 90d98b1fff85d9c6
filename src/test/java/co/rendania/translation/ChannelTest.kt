/*
 * Runs translation channels end to end under Robolectric against the base class's test server.
 * Each test builds a TmkTransChannelConfig, creates the channel through
 * TmkTranslationSDK.createChannel, attaches a Recorder, waits for RUNNING and only then pushes PCM
 * from speech(). The Recorder's synchronized collections are filled on the SDK's callback threads
 * and read by the test thread inside waitFor, so every assertion on them comes after a wait.
 * Runtime updates are checked against the server's stored room, and destroy comes last in each
 * test, after which the state is read at once as STOPPED.
 */
package co.rendania.translation

import android.os.Looper
import co.rendania.sdk.common.models.SpeakerChannel
import co.rendania.sdk.common.models.SpeakerGender
import co.rendania.sdk.common.models.TmkSpeaker
import co.rendania.translation.config.TmkTransChannelConfig
import co.rendania.translation.core.AbstractChannelEngine
import co.rendania.translation.enums.Scenario
import co.rendania.translation.enums.TmkTTSAudioCallbackThread
import co.rendania.translation.enums.TmkTranslationPlaybackAudioDataMode
import co.rendania.translation.enums.TranslationMode
import app.network.NetworkStatus
import co.rendania.translation.config.TmkTranslationPlaybackAudioPullConfig
import co.rendania.translation.enums.TmkOnlineTranslateEngine
import co.rendania.translation.enums.TmkRoomScenario
import co.rendania.translation.enums.TmkTranslateDeliveryMode
import co.rendania.translation.listener.ActionCallback
import co.rendania.translation.listener.CreateChannelCallback
import co.rendania.translation.listener.TmkTranslationListener
import co.rendania.translation.model.Result
import co.rendania.translation.model.TmkTranslationChannelState
import co.rendania.translation.model.TmkTranslationChannelStateSnapshot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Collections
import java.util.concurrent.atomic.AtomicReference

@RunWith(RobolectricTestRunner::class)
class ChannelTest : WithStandIns(signedIn = true) {
    /** What a listener saw, in order, with the thread of each call. */
    private class Recorder : TmkTranslationListener {
        /**
         * Synchronized because callbacks arrive on the main thread and on worker threads while the
         * test thread scans the list inside waitFor.
         */
        val events: MutableList<String> = Collections.synchronizedList(mutableListOf())
        val states: MutableList<TmkTranslationChannelState> = Collections.synchronizedList(mutableListOf())
        /**
         * Counts only non-zero bytes, so frames that are all silence never satisfy the audioBytes
         * > 0 waits.
         */
        val audioBytes = java.util.concurrent.atomic.AtomicInteger()
        val audioThreads: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())
        /**
         * Each event string embeds this as main=true or main=false, which lets the assertions
         * check the delivery thread.
         */
        private fun main() = Looper.myLooper() == Looper.getMainLooper()
        override fun onRecognized(engine: AbstractChannelEngine?, result: Result?, isFinal: Boolean) {
            events += "recognized final=$isFinal main=${main()} ${result?.data}"
        }
        override fun onTranslate(engine: AbstractChannelEngine?, result: Result?, isFinal: Boolean) {
            events += "translate final=$isFinal main=${main()} ${result?.dstCode} ${result?.data}"
        }
        override fun onAudioDataReceive(engine: AbstractChannelEngine?, result: Result?, audioData: ByteArray, audioOffsetMs: Int) {
            audioBytes.addAndGet(audioData.count { it != 0.toByte() })
            // A set of names, so a single expected thread compares equal however many frames
            // arrived.
            audioThreads += Thread.currentThread().name
        }
        override fun onError(errorCode: Int, errorMessage: String) {
            events += "error $errorCode $errorMessage"
        }
        override fun onEvent(eventName: String, payload: Any?) {}
        override fun onStateChanged(engine: AbstractChannelEngine?, snapshot: TmkTranslationChannelStateSnapshot) {
            states += snapshot.state
        }
    }

    /**
     * Returns the channel on success or a Pair of error code and exception on failure; callers
     * cast to TmkTranslationChannel, so a failed creation surfaces as a ClassCastException.
     */
    private fun create(config: TmkTransChannelConfig): Any {
        val outcome = AtomicReference<Any>()
        TmkTranslationSDK.createChannel(config, object : CreateChannelCallback {
            override fun onSuccess(channel: TmkTranslationChannel) = outcome.set(channel)
            override fun onError(errorCode: Int, exception: Exception) = outcome.set(errorCode to exception)
        })
        return await(outcome)
    }

    @Test
    fun oneToOneChannelRunsAndDeliversTextTranslationAndTtsAudio() {
        val room = room(Scenario.ONE_TO_ONE)
        // ONE_TO_ONE with two speakers: LEFT male and RIGHT female, with TTS audio pushed to the
        // listener on a daemon worker thread.
        val config = TmkTransChannelConfig.Builder().setRoom(room).setMode(TranslationMode.ONLINE).setScenario(Scenario.ONE_TO_ONE)
            .setSpeakers(listOf(TmkSpeaker(SpeakerChannel.LEFT, SpeakerGender.MALE), TmkSpeaker(SpeakerChannel.RIGHT, SpeakerGender.FEMALE)))
            .setPlaybackAudioDataMode(TmkTranslationPlaybackAudioDataMode.AUDIO_FRAME_DELEGATE)
            .setTtsAudioCallbackThread(TmkTTSAudioCallbackThread.DAEMON_WORKER)
            .build()
        val channel = create(config) as TmkTranslationChannel
        val recorder = Recorder()
        channel.setTranslationListener(recorder)
        // Audio pushed before RUNNING would not produce the expected segments, so the test waits
        // for the state first.
        waitFor { channel.currentRuntimeState().state == TmkTranslationChannelState.RUNNING }
        // The left speaker on its own channel, then the right one inside stereo PCM (left silent).
        speech(1).toList().chunked(640).forEach { channel.pushStreamAudioData(it.toByteArray(), SpeakerChannel.LEFT) }
        // Waiting for the first final translation keeps segment 1's results ahead of segment 2's
        // in the events list.
        waitFor { recorder.events.any { it.startsWith("translate final=true") } }
        val right = speech(1)
        // Interleaves the mono samples into the right half of 16-bit stereo frames: mono bytes i
        // and i+1 (i even) go to stereo bytes 2i+2 and 2i+3, so i=0 lands at 2 and 3, i=2 at 6 and
        // 7, and the left bytes stay zero.
        val stereo = ByteArray(right.size * 2).also { for (i in right.indices step 2) { it[2 * i + 2] = right[i]; it[2 * i + 3] = right[i + 1] } }
        // Chunks of 1280 stereo bytes carry as many samples as the 640-byte mono chunks above; 2
        // is the channel count.
        stereo.toList().chunked(1280).forEach { channel.pushStreamAudioData(it.toByteArray(), 2, null) }
        waitFor { recorder.events.count { it.startsWith("translate final=true") } == 2 && recorder.audioBytes.get() > 0 }
        // Only final events are compared, because the number of partials depends on timing; the
        // left speaker is translated to de and the right one to en.
        val finals = recorder.events.filter { "final=true" in it }
        assertEquals(
            listOf(
                "recognized final=true main=true segment 1: 0.60 s, level -17 dBFS",
                "translate final=true main=true de [de] segment 1: 0.60 s, level -17 dBFS",
                "recognized final=true main=true segment 2: 0.60 s, level -17 dBFS",
                "translate final=true main=true en [en] segment 2: 0.60 s, level -17 dBFS",
            ),
            finals,
        )
        // Partials come first, on the main thread; TTS audio on the daemon worker.
        assertTrue(recorder.events.first().startsWith("recognized final=false main=true segment 1: 0.20 s"))
        // The name of the thread that DAEMON_WORKER delivery runs on.
        assertEquals(setOf("tmk-tts-callback"), recorder.audioThreads.toSet())
        channel.destroy()
        // Read straight after destroy, so the STOPPED state must already be set when destroy
        // returns.
        assertEquals(TmkTranslationChannelState.STOPPED, channel.currentRuntimeState().state)
    }

    /** Success extra data, or the error code, of a runtime change. */
    private fun action(start: (ActionCallback) -> Unit): Any {
        val outcome = AtomicReference<Any>()
        start(object : ActionCallback {
            // A null extraData becomes an empty map, so a success always yields a Map and an error
            // an Int, which the assertions tell apart.
            override fun onSuccess(result: Result) = outcome.set(result.extraData ?: emptyMap<String, Any?>())
            override fun onError(code: Int, ex: Exception) = outcome.set(code)
        })
        return await(outcome)
    }

    /**
     * 640-byte chunks with channel count 1 and no speaker given.
     */
    private fun pushMono(channel: TmkTranslationChannel, pcm: ByteArray) =
        pcm.toList().chunked(640).forEach { channel.pushStreamAudioData(it.toByteArray(), 1, null) }

    @Test
    fun listenChannelPullsTtsAudioAndTakesRuntimeChanges() {
        val room = room(Scenario.LISTEN)
        val config = TmkTransChannelConfig.Builder().setRoom(room).setMode(TranslationMode.ONLINE).setScenario(Scenario.LISTEN)
            .setSpeakers(listOf(TmkSpeaker(SpeakerChannel.LEFT, SpeakerGender.MALE)))
            .setPlaybackAudioPullConfig(TmkTranslationPlaybackAudioPullConfig(intervalMs = 20))
            .build()
        val channel = create(config) as TmkTranslationChannel
        val recorder = Recorder()
        channel.setTranslationListener(recorder)
        waitFor { channel.currentRuntimeState().state == TmkTranslationChannelState.RUNNING }
        pushMono(channel, speech(1))
        waitFor { recorder.events.any { it.startsWith("translate final=true") } && recorder.audioBytes.get() > 0 }
        assertTrue(recorder.events.last { it.startsWith("translate") }.endsWith("de [de] segment 1: 0.60 s, level -17 dBFS"))
        // With pull delivery, TTS audio reaches the listener on the main looper's thread.
        assertEquals(setOf(Looper.getMainLooper().thread.name), recorder.audioThreads.toSet())

        // Runtime changes reach the service, which then holds them; the next segment is translated to the new locale.
        assertTrue(action { channel.updateLanguages("en", "fr", it) } is Map<*, *>)
        // The server keeps the room as JSON; after the update its target_locales hold only fr.
        assertEquals("[\"fr\"]", server.rooms().getValue(room.roomId).get("target_locales").toString())
        pushMono(channel, speech(1))
        // Segment numbering carries on across the language update, so this is the second segment,
        // now translated to fr.
        waitFor { recorder.events.any { it.startsWith("translate final=true main=true fr [fr] segment 2") } }
        // Each action call blocks until its callback, so the server's room already shows the
        // change on the next line.
        action { channel.updateScenario(TmkRoomScenario.OFFLINE, it) }
        assertEquals("offline", server.rooms().getValue(room.roomId).get("scenario").asString)
        action { channel.updateSpeaker(listOf(TmkSpeaker(SpeakerChannel.LEFT, SpeakerGender.FEMALE)), it) }
        assertEquals("female", server.rooms().getValue(room.roomId).getAsJsonObject("tts").getAsJsonObject("left").get("gender").asString)
        action { channel.updateTranslateEngine(TmkOnlineTranslateEngine.AUTOMATIC, it) }
        assertEquals("automatic", server.rooms().getValue(room.roomId).get("translate_engine").asString)
        // The code's own answers: a listen channel takes one left speaker; the online engines keep the delivery mode.
        assertEquals(2001106, action { channel.updateSpeaker(listOf(TmkSpeaker(SpeakerChannel.LEFT, SpeakerGender.MALE), TmkSpeaker(SpeakerChannel.RIGHT, SpeakerGender.MALE)), it) })
        assertEquals(2001105, action { channel.updateTranslateMode(TmkTranslateDeliveryMode.DEFAULT, it) })

        // A network loss and its return.
        channel.handleSystemNetworkStatusChange(NetworkStatus.DISCONNECTED)
        // The state changes synchronously inside handleSystemNetworkStatusChange, while the
        // listener's onStateChanged calls arrive later, so those are awaited separately.
        assertEquals(TmkTranslationChannelState.RECONNECTING, channel.currentRuntimeState().state)
        channel.handleSystemNetworkStatusChange(NetworkStatus.RECONNECTED)
        assertEquals(TmkTranslationChannelState.RUNNING, channel.currentRuntimeState().state)
        waitFor { recorder.states.takeLast(2) == listOf(TmkTranslationChannelState.RECONNECTING, TmkTranslationChannelState.RUNNING) }

        // Destroy frees the room for a new channel.
        channel.destroy()
        assertEquals(TmkTranslationChannelState.STOPPED, channel.currentRuntimeState().state)
        // Destroy detaches the channel from its room, which lets a second channel be created with
        // the same config.
        assertEquals(null, room.activeChannel)
        val again = create(config) as TmkTranslationChannel
        waitFor { again.currentRuntimeState().state == TmkTranslationChannelState.RUNNING }
        assertTrue(room.activeChannel === again)
        again.destroy()
    }
}
