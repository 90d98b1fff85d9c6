package co.rendania.translation

import android.os.Looper
import app.asr.TextSegmenter
import app.cancel.TranslationListenerProxy
import app.translation.channel.ChannelEventForwarder
import app.translation.channel.MixedFrame
import app.translation.channel.OfflineOneToOneTtsFrameContext
import app.translation.channel.TtsPcmQueue
import co.rendania.sdk.common.models.SpeakerChannel
import co.rendania.sdk.common.models.SpeakerGender
import co.rendania.sdk.common.models.TmkSpeaker
import co.rendania.translation.config.TmkDiagnosisConfig
import co.rendania.translation.config.TmkTransChannelConfig
import co.rendania.translation.config.TmkTransGlobalConfig
import co.rendania.translation.config.TmkTranslationRoomConfig
import co.rendania.translation.core.AbstractChannelEngine
import co.rendania.translation.enums.Scenario
import co.rendania.translation.enums.TranslationMode
import co.rendania.translation.listener.AuthCallback
import co.rendania.translation.listener.CreateChannelCallback
import co.rendania.translation.listener.CreateRoomCallback
import co.rendania.translation.listener.TmkTranslationListener
import co.rendania.translation.model.OfflineBubbleManager
import co.rendania.translation.model.Result
import co.rendania.translation.model.TmkTranslationChannelStateSnapshot
import co.rendania.translation.model.TmkTranslationRoom
import engines.JsonParser2
import engines.OfflineChannelEngine
import engines.ScenarioOnlineEngine
import keystore.AndroidKeyStoreProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.ServiceStandIn
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class OfflineChannelTest {
    private fun <T> await(ref: AtomicReference<T>, until: () -> Boolean = { ref.get() != null }): T {
        val deadline = System.currentTimeMillis() + 30_000
        while (!until()) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(5)
        }
        return ref.get()
    }

    private fun waitFor(until: () -> Boolean) = await(AtomicReference(Unit), until)

    /** 16 kHz mono PCM: bursts of a tone with silences between them. */
    private fun speech(bursts: Int, burstMs: Int = 600, silenceMs: Int = 500): ByteArray {
        val samples = ShortArray((bursts * (burstMs + silenceMs) + silenceMs) * 16)
        for (b in 0 until bursts) {
            val start = (silenceMs + b * (burstMs + silenceMs)) * 16
            for (i in 0 until burstMs * 16) samples[start + i] = (8000 * sin(2 * PI * 300 * i / 16000.0)).toInt().toShort()
        }
        return ByteArray(samples.size * 2).also { out -> samples.forEachIndexed { i, s -> out[2 * i] = s.toByte(); out[2 * i + 1] = (s.toInt() shr 8).toByte() } }
    }

    @Test
    fun offlineChannelStopsAtTheLicenceCheck() {
        AndroidKeyStoreProvider.install()
        val server = ServiceStandIn.start()
        try {
            val global = TmkTransGlobalConfig.Builder().setAuth("app-1", "secret-1").setNetworkBaseURL(server.baseUrl())
                .setDiagnosisConfig(TmkDiagnosisConfig(enabled = false)).build()
            val signedIn = AtomicReference<String>()
            TmkTranslationSDK.init(RuntimeEnvironment.getApplication(), global, object : AuthCallback {
                override fun onSuccess() = signedIn.set("ok")
                override fun onError(errorCode: Int, error: Exception) = signedIn.set("error $errorCode")
            })
            assertEquals("ok", await(signedIn))
            val room = AtomicReference<Any>()
            TmkTranslationSDK.createRoom(
                TmkTranslationRoomConfig.Builder().setChannelScenario(Scenario.ONE_TO_ONE).setSourceLang("en").setTargetLang("de")
                    .setSpeakers(listOf(TmkSpeaker(SpeakerChannel.LEFT, SpeakerGender.MALE), TmkSpeaker(SpeakerChannel.RIGHT, SpeakerGender.FEMALE)))
                    .build(),
                object : CreateRoomCallback {
                    override fun onSuccess(created: TmkTranslationRoom) = room.set(created)
                    override fun onError(code: Int, e: TmkTranslationException) = room.set(code)
                },
            )
            val config = TmkTransChannelConfig.Builder().setRoom(await(room) as TmkTranslationRoom).setMode(TranslationMode.OFFLINE)
                .setScenario(Scenario.ONE_TO_ONE).build()
            val outcome = AtomicReference<Any>()
            TmkTranslationSDK.createChannel(config, object : CreateChannelCallback {
                override fun onSuccess(channel: TmkTranslationChannel) = outcome.set(channel)
                override fun onError(errorCode: Int, exception: Exception) = outcome.set("$errorCode ${exception.message}")
            })
            assertEquals("2001102 Offline License unavailable", await(outcome))
        } finally {
            server.close()
        }
    }

    /** What a listener saw, in order; feeds bubble rows from the results as a UI would. */
    private class Recorder : TmkTranslationListener {
        val events: MutableList<String> = Collections.synchronizedList(mutableListOf())
        val bubbles = OfflineBubbleManager()
        val audioBytes = java.util.concurrent.atomic.AtomicInteger()
        private fun channel(result: Result?) = result?.extraData?.values?.firstOrNull()?.toString().orEmpty()
        override fun onRecognized(engine: AbstractChannelEngine?, result: Result?, isFinal: Boolean) {
            events += "recognized final=$isFinal ${result?.srcCode}>${result?.dstCode} ${result?.data}"
            val r = result ?: return
            bubbles.upsertSource(r.sessionId.orEmpty(), r.sessionId.orEmpty(), r.srcCode.orEmpty(), r.dstCode.orEmpty(), r.data.toString(), isFinal, channel(r))
        }
        override fun onTranslate(engine: AbstractChannelEngine?, result: Result?, isFinal: Boolean) {
            events += "translate final=$isFinal ${result?.data}"
            val r = result ?: return
            bubbles.upsertTranslation(r.sessionId.orEmpty(), r.sessionId.orEmpty(), r.srcCode.orEmpty(), r.dstCode.orEmpty(), r.data.toString(), isFinal, channel(r))
        }
        override fun onAudioDataReceive(engine: AbstractChannelEngine?, result: Result?, audioData: ByteArray, audioOffsetMs: Int) {
            audioBytes.addAndGet(audioData.count { it != 0.toByte() })
        }
        override fun onError(errorCode: Int, errorMessage: String) {
            events += "error $errorCode $errorMessage"
        }
        override fun onEvent(eventName: String, payload: Any?) {}
        override fun onStateChanged(engine: AbstractChannelEngine?, snapshot: TmkTranslationChannelStateSnapshot) {}
    }

    /** An offline engine from the step after the licence check (prepare), its results to [recorder]. */
    private fun behindTheCheck(engine: OfflineChannelEngine, scenario: Scenario, recorder: Recorder): OfflineChannelEngine {
        val config = TmkTransChannelConfig.Builder().setMode(TranslationMode.OFFLINE).setScenario(scenario)
            .setSourceLangCode("en").setTargetLangCode("de").build()
        engine.prepare(RuntimeEnvironment.getApplication(), config)
        engine.resultArena = ChannelEventForwarder().apply { listener = TranslationListenerProxy(recorder) }
        engine.start()
        return engine
    }

    @Test
    fun behindTheCheckPushedSpeechGivesOfflineResultsAndSpeech() {
        val recorder = Recorder()
        val engine = behindTheCheck(ScenarioOnlineEngine(), Scenario.ONE_TO_ONE, recorder)
        // The first speaker on its own, then the second inside stereo PCM (left silent).
        speech(1).toList().chunked(640).forEach { engine.pushAudio(it.toByteArray(), SpeakerChannel.LEFT, null) }
        waitFor { recorder.events.any { it.startsWith("translate final=true") } }
        val right = speech(1)
        val stereo = ByteArray(right.size * 2).also { for (i in right.indices step 2) { it[2 * i + 2] = right[i]; it[2 * i + 3] = right[i + 1] } }
        stereo.toList().chunked(1280).forEach { engine.pushAudio(it.toByteArray(), 2, null) }
        waitFor { recorder.events.count { it.startsWith("translate final=true") } == 2 && recorder.audioBytes.get() > 0 }
        assertEquals(
            listOf(
                "recognized final=true en>de segment 1: 0.60 s",
                "translate final=true [de] segment 1: 0.60 s",
                "recognized final=true de>en segment 1: 0.60 s",
                "translate final=true [en] segment 1: 0.60 s",
            ),
            recorder.events.filter { "final=true" in it },
        )
        assertTrue(recorder.events.first().startsWith("recognized final=false en>de segment 1: 0.20 s"))
        engine.stop()
        engine.release()
    }

    @Test
    fun bubbleRowsComeFromOfflineResultsWithFinalFlags() {
        val recorder = Recorder()
        val engine = behindTheCheck(JsonParser2(), Scenario.LISTEN, recorder)
        speech(2).toList().chunked(640).forEach { engine.pushAudio(it.toByteArray(), 1, null) }
        waitFor { recorder.events.count { it.startsWith("translate final=true") } == 2 && recorder.audioBytes.get() > 0 }
        val rows = recorder.bubbles.rows.map { "${it.sourceLangCode}>${it.targetLangCode} ${it.sourceText} | ${it.translatedText}" }
        assertEquals(
            listOf(
                "en>de segment 1: 0.60 s | [de] segment 1: 0.60 s",
                "en>de segment 2: 0.60 s | [de] segment 2: 0.60 s",
            ),
            rows,
        )
        assertEquals(mapOf(0 to true, 1 to true), recorder.bubbles.sourceFinalFlags)
        assertEquals(mapOf(0 to true, 1 to true), recorder.bubbles.translationFinalFlags)
        engine.release()
    }

    @Test
    fun segmenterWaitsForThirtyBytesAndFlushesTheRestOnFinal() {
        val segments = mutableListOf<String>()
        val segmenter = TextSegmenter().apply {
            setLanguages("en", "de")
            listener = app.asr.OfflinePipeline.SegmentHandler { text, isFinal, src, tgt -> segments += "$isFinal $src>$tgt $text" }
        }
        assertFalse(segmenter.feed("Short Partial", false))
        assertTrue(segmenter.feed("Short Partial Then Final", true))
        // Punctuation or blanks only: nothing to translate.
        assertFalse(segmenter.feed(" ... ", true))
        assertEquals(listOf("true en>de short partial then final"), segments)
    }

    private fun ctx(bubble: String) = OfflineOneToOneTtsFrameContext(1, bubble, "1-0", null, 16_000)

    private fun pcm(samples: Int, value: Int) = ByteArray(samples * 2) { if (it % 2 == 0) value.toByte() else 0 }

    @Test
    fun ttsQueueInterleavesBothSpeakersPacesFramesAndBlocksTheProducer() {
        val frames: MutableList<MixedFrame> = Collections.synchronizedList(mutableListOf())
        val queue = TtsPcmQueue(onFrame = { frames += it })
        // Unknown channels are dropped; an odd byte is trimmed; the shorter side is zero-filled.
        queue.enqueue("x", pcm(10, 9), ctx("x"))
        queue.enqueue(MixedFrame.labelOne, pcm(100, 1) + byteArrayOf(5), ctx("a"))
        queue.enqueue(MixedFrame.labelTwo, pcm(50, 2), ctx("b"))
        waitFor { frames.isNotEmpty() }
        val mixed = frames.single()
        assertEquals(400, mixed.data.size)
        assertEquals(listOf<Byte>(1, 0, 2, 0), mixed.data.take(4))
        assertEquals(listOf<Byte>(1, 0, 0, 0), mixed.data.takeLast(4))
        assertEquals(listOf("a" to true, "b" to true), listOfNotNull(mixed.left, mixed.right).map { it.context.bubbleId to it.isLast })
        // 500 ms of one speaker: deliveries of at most 210 ms (3 slices of 70 ms), the last one marked.
        frames.clear()
        queue.enqueue(MixedFrame.labelOne, pcm(8000, 1), ctx("c"))
        waitFor { frames.any { it.left?.isLast == true } }
        assertEquals(13440, frames.first().data.size)
        assertEquals(8000 * 4, frames.sumOf { it.data.size })
        assertEquals(listOf(false, false, true), frames.map { it.left?.isLast })
        queue.shutdown()

        // Over bufferMs the producer waits (nothing is dropped) until clear() releases it.
        val hold = CountDownLatch(1)
        val slow = TtsPcmQueue(bufferMs = 100, onFrame = { hold.await() })
        slow.enqueue(MixedFrame.labelOne, pcm(4800, 1), ctx("d"))
        val producer = thread { slow.enqueue(MixedFrame.labelOne, pcm(1600, 1), ctx("e")) }
        Thread.sleep(300)
        assertTrue(producer.isAlive)
        slow.clear()
        producer.join(2_000)
        assertFalse(producer.isAlive)
        hold.countDown()
        slow.shutdown()
    }

    @Test
    fun bubbleRowsTrimOldestAndKeepFlagsWithTheirRows() {
        val bubbles = OfflineBubbleManager(maxRows = 2)
        bubbles.upsertSource("1", "b1", "en", "de", " one ", true, "l")
        bubbles.upsertSource("2", "b2", "en", "de", "two", false, "l")
        bubbles.upsertTranslation("2", "b2", "en", "de", "zwei", false, "")
        bubbles.upsertTranslation("2", "b2", "en", "de", "zwei mal", true, "")
        bubbles.upsertTranslation("2", "b2", "en", "de", "drei", false, "")
        bubbles.upsertSource("2", "b2", "en", "de", "two", false, "r") // same text: skipped
        bubbles.upsertSource("2", "b2", "en", "de", "   ", true, "") // empty: skipped
        bubbles.upsertTranslation("3", "b3", "en", "de", "vier", true, "r") // no source row yet: a row of its own
        assertEquals(listOf("b2", "b3"), bubbles.indexById.keys.toList())
        assertEquals(listOf(0, 1), bubbles.indexById.values.toList())
        assertEquals(listOf("two|zwei mal drei|l", "|vier|r"), bubbles.rows.map { "${it.sourceText}|${it.translatedText}|${it.channel}" })
        assertEquals(mapOf(0 to false, 1 to false), bubbles.sourceFinalFlags)
        assertEquals(mapOf(0 to true, 1 to true), bubbles.translationFinalFlags)
    }
}
