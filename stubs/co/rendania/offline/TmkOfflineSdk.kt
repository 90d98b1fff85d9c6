/*
 * Stand-in for co.rendania.offline.TmkOfflineSdk, the native offline speech engine (licence, ASR):
 * only the members the SDK calls. Written in Kotlin because the SDK calls it with named arguments.
 * Licence: it holds no key to check any licence's signature with, so every apply is refused
 * (SIGNATURE_INVALID) and it never holds a valid licence; what it was handed is kept for the host
 * to see. Recognition, translation and speech: plain stand-ins from the audio and text (below).
 */
package co.rendania.offline

import android.content.Context
import com.google.gson.JsonObject
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt

object TmkOfflineSdk {
    @Volatile
    private var appContext: Context? = null

    fun initialize(context: Context) {
        appContext = context.applicationContext ?: context
    }

    /** Licence texts (or licence file paths) handed to apply, in order. */
    val appliedLicences = CopyOnWriteArrayList<String>()

    /** How often the engine's licence state was cleared. */
    val licenceClears = AtomicInteger()

    fun applyLicense(licenseFilePath: String, clientSecret: String): AuthStatus {
        appliedLicences += licenseFilePath
        return AuthStatus.SIGNATURE_INVALID
    }

    fun applyLicenseRawJson(rawJson: String, clientSecret: String): AuthStatus {
        appliedLicences += rawJson
        return AuthStatus.SIGNATURE_INVALID
    }

    fun hasValidLicense(): Boolean = false

    fun clearAuthState() {
        licenceClears.incrementAndGet()
    }

    enum class AuthStatus {
        SUCCESS,
        EMPTY_CONTENT,
        DECRYPT_OR_PARSE_FAILED,
        SIGNATURE_INVALID,
        CLIENT_PACKAGE_OR_DEVICE_MISMATCH,
        MODEL_KEY_EMPTY,
        EXPIRED_OR_NOT_YET_VALID,
        UNSUPPORTED,
        UNAUTHORIZED_SCOPE_OR_MODEL,
        INTERNAL_ERROR,
        UNKNOWN,
    }

    /** Raw recognition callbacks: a state and the result JSON, and engine log lines. */
    interface AsrListener {
        fun onResult(state: Int, json: String?)
        fun onLog(message: String)
    }

    /**
     * Opens a recognition session for [lang] (model folder [modelDir], not read by the stand-in) on
     * 16-bit mono PCM at [sampleRate]; its results go to [listener] on the feeding thread.
     */
    fun createAsrSession(modelDir: String, lang: String, sampleRate: Int, listener: AsrListener): AsrSession =
        AsrSession(sampleRate, listener)

    /** Translates [text] (model folder [modelDir], not read): the stand-in marks it with the target language. */
    fun translate(modelDir: String, text: String, sourceLang: String, targetLang: String): String = "[$targetLang] $text"

    /** Sample rate of [synthesize]'s speech. */
    const val TTS_SAMPLE_RATE = 16000

    /** Speaks [text] as float samples at [TTS_SAMPLE_RATE]: the stand-in gives a 440 Hz tone, 20 ms a character (at most 1 s). */
    fun synthesize(modelDir: String, dataDir: String?, lang: String, text: String, speakerId: Int, speed: Float): FloatArray {
        val samples = (minOf(1000, text.length * 20) / speed.coerceAtLeast(0.1f)).toInt() * TTS_SAMPLE_RATE / 1000
        return FloatArray(samples) { (0.3 * sin(2 * PI * 440 * it / TTS_SAMPLE_RATE)).toFloat() }
    }

    /**
     * One running recognition session of the engine. The stand-in cuts the audio into segments by
     * energy (20 ms frames, RMS threshold) and, per segment, reports partials every 200 ms of speech
     * and a last one at its end, each a text that describes the segment (number, length so far),
     * then the final. Results are JSON objects whose one field is named as the SDK's listener reads
     * it: that name (text and final flag alike) and the final value decrypt to "" in the SDK, so
     * the text goes under the empty name and the final is an
     * empty value, which the listener fills with the last partial.
     */
    class AsrSession internal constructor(private val sampleRate: Int, private val listener: AsrListener) {
        private val lock = Any()
        private var closed = false
        private var carry = ByteArray(0)
        private var inSpeech = false
        private var speechMs = 0
        private var silenceMs = 0
        private var sincePartialMs = 0
        private var segments = 0

        /** Feeds 16-bit little-endian mono PCM. */
        fun acceptWaveform(pcm: ByteArray): Unit = synchronized(lock) {
            if (closed) return
            val frameBytes = sampleRate / 50 * 2
            val all = carry + pcm
            var off = 0
            while (off + frameBytes <= all.size) {
                frame(all, off, frameBytes)
                off += frameBytes
            }
            carry = all.copyOfRange(off, all.size)
        }

        private fun frame(buf: ByteArray, off: Int, len: Int) {
            var sum = 0.0
            for (i in off until off + len step 2) {
                val v = ((buf[i].toInt() and 0xFF) or (buf[i + 1].toInt() shl 8)).toShort().toDouble()
                sum += v * v
            }
            val loud = sqrt(sum / (len / 2)) >= SPEECH_RMS
            if (!inSpeech) {
                if (!loud) return
                inSpeech = true
                speechMs = 0; silenceMs = 0; sincePartialMs = 0
            }
            speechMs += 20
            if (loud) {
                silenceMs = 0
                sincePartialMs += 20
                if (sincePartialMs >= PARTIAL_EVERY_MS) {
                    sincePartialMs = 0
                    report(0, describe())
                }
                return
            }
            silenceMs += 20
            if (silenceMs < END_SILENCE_MS) return
            inSpeech = false
            if (speechMs - silenceMs < MIN_SPEECH_MS) return
            report(0, describe())
            segments++
            report(1, "")
        }

        private fun describe(): String =
            String.format(Locale.ROOT, "segment %d: %.2f s", segments + 1, (speechMs - silenceMs) / 1000.0)

        private fun report(state: Int, text: String) {
            listener.onResult(state, JsonObject().apply { addProperty(EMPTY_FIELD_NAME, text) }.toString())
        }

        /** Ends the session: audio fed later is ignored, a running segment gives no result. */
        fun close(): Unit = synchronized(lock) {
            closed = true
        }

        private companion object {
            const val SPEECH_RMS = 500.0
            const val END_SILENCE_MS = 300
            const val MIN_SPEECH_MS = 100
            const val PARTIAL_EVERY_MS = 200
            /** The field name the SDK's listener reads (empty there: ""). */
            const val EMPTY_FIELD_NAME = ""
        }
    }
}
