/*
 * Drives the offline translation path end to end and piece by piece. A channel created in offline
 * mode stops at the licence check. An offline engine set up by hand gets pushed PCM and reports
 * recognition, translation and audio through a ChannelEventForwarder to a Recorder, which also
 * fills bubble rows. The other tests check the text segmenter, the TTS PCM queue's mixing, pacing
 * and back-pressure, and the bubble manager's row trimming. Engine tests must call prepare, set
 * resultArena, start, push audio and then stop or release. Results arrive on other threads, so
 * each test polls with waitFor.
 */
package co.rendania.translation

import app.asr.TextSegmenter
import app.cancel.TranslationListenerProxy
import app.translation.channel.ChannelEventForwarder
import app.translation.channel.MixedFrame
import app.translation.channel.OfflineOneToOneTtsFrameContext
import app.translation.channel.TtsPcmQueue
import co.rendania.sdk.common.models.SpeakerChannel
import co.rendania.translation.config.TmkTransChannelConfig
import co.rendania.translation.core.AbstractChannelEngine
import co.rendania.translation.enums.Scenario
import co.rendania.translation.enums.TranslationMode
import co.rendania.translation.listener.CreateChannelCallback
import co.rendania.translation.listener.TmkTranslationListener
import co.rendania.translation.model.OfflineBubbleManager
import co.rendania.translation.model.Result
import co.rendania.translation.model.TmkTranslationChannelStateSnapshot
import engines.JsonParser2
import engines.OfflineChannelEngine
import engines.ScenarioOnlineEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class OfflineChannelTest {
    @Test
    fun offlineChannelStopsAtTheLicenceCheck() {
        // The service is closed in the finally block, so a failed assertion does not leave it
        // running for later tests.
        val server = startStandIns()
        try {
            // Sign-in must return null here; otherwise the channel failure below could come from
            // sign-in rather than from the licence.
            assertNull(signIn(globalConfig(server.baseUrl())))
            val config = TmkTransChannelConfig.Builder().setRoom(room(Scenario.ONE_TO_ONE)).setMode(TranslationMode.OFFLINE)
                .setScenario(Scenario.ONE_TO_ONE).build()
            val outcome = AtomicReference<Any>()
            // Both outcomes go into one reference: the channel on success, or "code message" on
            // error. A single await can then compare either one against the expected string.
            TmkTranslationSDK.createChannel(config, object : CreateChannelCallback {
                override fun onSuccess(channel: TmkTranslationChannel) = outcome.set(channel)
                override fun onError(errorCode: Int, exception: Exception) = outcome.set("$errorCode ${exception.message}")
            })
            // Creation has to fail with this exact code and message, and no channel is produced.
            assertEquals("2001102 Offline License unavailable", await(outcome))
        } finally {
            server.close()
        }
    }

    /** What a listener saw, in order; feeds bubble rows from the results as a UI would. */
    private class Recorder : TmkTranslationListener {
        /**
         * Synchronized because listener callbacks arrive on engine threads while the test thread
         * reads the list inside waitFor.
         */
        val events: MutableList<String> = Collections.synchronizedList(mutableListOf())
        val bubbles = OfflineBubbleManager()
        /**
         * Only non-zero bytes are counted, so silent audio leaves this at 0; the tests wait for a
         * value above 0 to know that audio was actually delivered.
         */
        val audioBytes = java.util.concurrent.atomic.AtomicInteger()
        /**
         * The first value of the result's extraData, turned into a string; it is empty when the
         * result, the map or the value is missing. It becomes the row's channel.
         */
        private fun channel(result: Result?) = result?.extraData?.values?.firstOrNull()?.toString().orEmpty()
        override fun onRecognized(engine: AbstractChannelEngine?, result: Result?, isFinal: Boolean) {
            events += "recognized final=$isFinal ${result?.srcCode}>${result?.dstCode} ${result?.data}"
            val r = result ?: return
            // The session id serves as both row id and bubble id, so partial and final results of
            // one session update the same row.
            bubbles.upsertSource(r.sessionId.orEmpty(), r.sessionId.orEmpty(), r.srcCode.orEmpty(), r.dstCode.orEmpty(), r.data.toString(), isFinal, channel(r))
        }
        override fun onTranslate(engine: AbstractChannelEngine?, result: Result?, isFinal: Boolean) {
            events += "translate final=$isFinal ${result?.data}"
            val r = result ?: return
            bubbles.upsertTranslation(r.sessionId.orEmpty(), r.sessionId.orEmpty(), r.srcCode.orEmpty(), r.dstCode.orEmpty(), r.data.toString(), isFinal, channel(r))
        }
        override fun onAudioDataReceive(engine: AbstractChannelEngine?, result: Result?, audioData: ByteArray, audioOffsetMs: Int) {
            // Counted in place of storing the audio, so memory stays flat however long the speech
            // runs.
            audioBytes.addAndGet(audioData.count { it != 0.toByte() })
        }
        override fun onError(errorCode: Int, errorMessage: String) {
            // Errors go into the same ordered list, so an error raised before the first result
            // would break the first() check in the engine test.
            events += "error $errorCode $errorMessage"
        }
        override fun onEvent(eventName: String, payload: Any?) {}
        override fun onStateChanged(engine: AbstractChannelEngine?, snapshot: TmkTranslationChannelStateSnapshot) {}
    }

    /** An offline engine from the step after the licence check (prepare), its results to [recorder]. */
    private fun behindTheCheck(engine: OfflineChannelEngine, scenario: Scenario, recorder: Recorder): OfflineChannelEngine {
        // Source "en" and target "de" give the en>de and de>en pairs that the expected events
        // name.
        val config = TmkTransChannelConfig.Builder().setMode(TranslationMode.OFFLINE).setScenario(scenario)
            .setSourceLangCode("en").setTargetLangCode("de").build()
        engine.prepare(RuntimeEnvironment.getApplication(), config)
        // Assigned before start(), so every result produced after start reaches the recorder
        // through the proxy.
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
        // The second speaker is pushed only after the first speaker's final translation. This
        // keeps the two speakers' events in a fixed order for the list compared below.
        waitFor { recorder.events.any { it.startsWith("translate final=true") } }
        val right = speech(1)
        // Builds 4-byte stereo frames with the left sample zero and the right sample copied from
        // the mono speech. Mono bytes at i and i+1 go to stereo offsets 2i+2 and 2i+3, so i=0
        // fills bytes 2 and 3 and i=2 fills bytes 6 and 7.
        val stereo = ByteArray(right.size * 2).also { for (i in right.indices step 2) { it[2 * i + 2] = right[i]; it[2 * i + 3] = right[i + 1] } }
        // Chunks of 1280 stereo bytes hold the same number of samples as the 640-byte mono chunks
        // above; the channel is passed as the value 2.
        stereo.toList().chunked(1280).forEach { engine.pushAudio(it.toByteArray(), 2, null) }
        waitFor { recorder.events.count { it.startsWith("translate final=true") } == 2 && recorder.audioBytes.get() > 0 }
        // Only final events are compared. The second speaker's results must come back with the
        // pair reversed (de>en), each a final recognition followed by its final translation.
        assertEquals(
            listOf(
                "recognized final=true en>de segment 1: 0.60 s",
                "translate final=true [de] segment 1: 0.60 s",
                "recognized final=true de>en segment 1: 0.60 s",
                "translate final=true [en] segment 1: 0.60 s",
            ),
            recorder.events.filter { "final=true" in it },
        )
        // A partial result at 0.20 s must come before any final one, so partials are delivered as
        // well as finals.
        assertTrue(recorder.events.first().startsWith("recognized final=false en>de segment 1: 0.20 s"))
        engine.stop()
        engine.release()
    }

    @Test
    fun bubbleRowsComeFromOfflineResultsWithFinalFlags() {
        val recorder = Recorder()
        // The JsonParser2 engine is run in the LISTEN scenario, with mono speech pushed under the
        // channel value 1.
        val engine = behindTheCheck(JsonParser2(), Scenario.LISTEN, recorder)
        speech(2).toList().chunked(640).forEach { engine.pushAudio(it.toByteArray(), 1, null) }
        waitFor { recorder.events.count { it.startsWith("translate final=true") } == 2 && recorder.audioBytes.get() > 0 }
        // Each row is turned into "src>dst source | translation" so the whole table can be
        // compared in a single assert.
        val rows = recorder.bubbles.rows.map { "${it.sourceLangCode}>${it.targetLangCode} ${it.sourceText} | ${it.translatedText}" }
        assertEquals(
            listOf(
                "en>de segment 1: 0.60 s | [de] segment 1: 0.60 s",
                "en>de segment 2: 0.60 s | [de] segment 2: 0.60 s",
            ),
            rows,
        )
        // Flags are keyed by row index; both rows must end with final source text and a final
        // translation.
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
        // A 13-character partial returns false and emits no segment.
        assertFalse(segmenter.feed("Short Partial", false))
        // The final call flushes everything fed so far as one segment. The expected line shows
        // that the text comes out lower-cased.
        assertTrue(segmenter.feed("Short Partial Then Final", true))
        // Punctuation or blanks only: nothing to translate.
        assertFalse(segmenter.feed(" ... ", true))
        // Exactly one segment is expected; the partial above and the blank final produced nothing.
        assertEquals(listOf("true en>de short partial then final"), segments)
    }

    /**
     * Only the bubble id varies between calls; the assertions use it to tell frames apart.
     */
    private fun ctx(bubble: String) = OfflineOneToOneTtsFrameContext(1, bubble, "1-0", null, 16_000)

    /**
     * Little-endian 16-bit samples with the low byte set to value and the high byte 0, so pcm(2,
     * 1) is [1, 0, 1, 0].
     */
    private fun pcm(samples: Int, value: Int) = ByteArray(samples * 2) { if (it % 2 == 0) value.toByte() else 0 }

    @Test
    fun ttsQueueInterleavesBothSpeakersPacesFramesAndBlocksTheProducer() {
        val frames: MutableList<MixedFrame> = Collections.synchronizedList(mutableListOf())
        val queue = TtsPcmQueue(onFrame = { frames += it })
        // Unknown channels are dropped; an odd byte is trimmed; the shorter side is zero-filled.
        queue.enqueue("x", pcm(10, 9), ctx("x"))
        // This is 100 samples plus one extra byte; after the trim, 200 bytes are left.
        queue.enqueue(MixedFrame.labelOne, pcm(100, 1) + byteArrayOf(5), ctx("a"))
        queue.enqueue(MixedFrame.labelTwo, pcm(50, 2), ctx("b"))
        waitFor { frames.isNotEmpty() }
        val mixed = frames.single()
        // The mix is 400 bytes, that is 100 stereo frames of 4 bytes, set by the longer 100-sample
        // side.
        assertEquals(400, mixed.data.size)
        // Left carries speaker one's sample 1 and right carries speaker two's sample 2,
        // interleaved in each frame.
        assertEquals(listOf<Byte>(1, 0, 2, 0), mixed.data.take(4))
        // The last frame has zero on the right, because speaker two ran out after 50 samples.
        assertEquals(listOf<Byte>(1, 0, 0, 0), mixed.data.takeLast(4))
        // The frame keeps both contexts; each is marked last because its whole buffer fits in this
        // one frame.
        assertEquals(listOf("a" to true, "b" to true), listOfNotNull(mixed.left, mixed.right).map { it.context.bubbleId to it.isLast })
        // 500 ms of one speaker: deliveries of at most 210 ms (3 slices of 70 ms), the last one marked.
        frames.clear()
        queue.enqueue(MixedFrame.labelOne, pcm(8000, 1), ctx("c"))
        waitFor { frames.any { it.left?.isLast == true } }
        // 8000 samples are 500 ms, so one ms is 16 samples, and 210 ms is 3360 samples. At 4
        // stereo bytes each, that gives 13440 bytes.
        assertEquals(13440, frames.first().data.size)
        // All 8000 samples come out as 4-byte stereo frames, so nothing is lost across the slices:
        // 13440 + 13440 + 5120 = 32000.
        assertEquals(8000 * 4, frames.sumOf { it.data.size })
        assertEquals(listOf(false, false, true), frames.map { it.left?.isLast })
        queue.shutdown()

        // Over bufferMs the producer waits (nothing is dropped) until clear() releases it.
        val hold = CountDownLatch(1)
        // onFrame blocks on the latch, so the queue cannot drain, and what is queued stays above
        // bufferMs.
        val slow = TtsPcmQueue(bufferMs = 100, onFrame = { hold.await() })
        // 4800 samples, that is 300 ms, are already over the 100 ms limit once this call returns.
        slow.enqueue(MixedFrame.labelOne, pcm(4800, 1), ctx("d"))
        val producer = thread { slow.enqueue(MixedFrame.labelOne, pcm(1600, 1), ctx("e")) }
        // After 300 ms the second enqueue must still be blocked, not dropped and not returned.
        Thread.sleep(300)
        assertTrue(producer.isAlive)
        // clear() has to release the waiting producer; join gives it up to 2 s to finish.
        slow.clear()
        producer.join(2_000)
        assertFalse(producer.isAlive)
        // Releasing the latch lets the consumer leave onFrame, so shutdown() does not hang on it.
        hold.countDown()
        slow.shutdown()
    }

    @Test
    fun bubbleRowsTrimOldestAndKeepFlagsWithTheirRows() {
        // With maxRows = 2, the third row (b3) pushes out the oldest row (b1). The rest are then
        // indexed again from 0.
        val bubbles = OfflineBubbleManager(maxRows = 2)
        bubbles.upsertSource("1", "b1", "en", "de", " one ", true, "l")
        bubbles.upsertSource("2", "b2", "en", "de", "two", false, "l")
        bubbles.upsertTranslation("2", "b2", "en", "de", "zwei", false, "")
        bubbles.upsertTranslation("2", "b2", "en", "de", "zwei mal", true, "")
        // A partial that comes after a final translation is appended to the final text, which
        // gives "zwei mal drei" below.
        bubbles.upsertTranslation("2", "b2", "en", "de", "drei", false, "")
        bubbles.upsertSource("2", "b2", "en", "de", "two", false, "r") // same text: skipped
        bubbles.upsertSource("2", "b2", "en", "de", "   ", true, "") // empty: skipped
        bubbles.upsertTranslation("3", "b3", "en", "de", "vier", false, "r") // no source row yet: a row of its own
        bubbles.upsertTranslation("3", "b3", "en", "de", "vier", true, "") // the partial's text, now final: finalises the row
        assertEquals(listOf("b2", "b3"), bubbles.indexById.keys.toList())
        assertEquals(listOf(0, 1), bubbles.indexById.values.toList())
        assertEquals(listOf("two|zwei mal drei|l", "|vier|r"), bubbles.rows.map { "${it.sourceText}|${it.translatedText}|${it.channel}" })
        assertEquals(mapOf(0 to false, 1 to false), bubbles.sourceFinalFlags)
        // The translation flag for row 0 stays true after the "drei" partial, and both source
        // flags are false: b2's source is a partial and b3 has no source.
        assertEquals(mapOf(0 to true, 1 to true), bubbles.translationFinalFlags)
    }
}
