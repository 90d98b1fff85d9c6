/*
 * Wraps a native voice-activity detector: the constructor creates it, isVoice checks each sample
 * buffer, and destroy releases it.
 */
package co.rendania.speech.jni

class AudioVadJni(
    sampleRate: Int = 16000,
    threshold: Float = 0.9f,
) {

    private external fun isVoise(data: ShortArray, state: LongArray): Boolean
    private external fun createVad(sampleRate: Int, threshold: Float): Long
    private external fun destoryVad()

    // Native VAD handle, maintained by the native library.
    private var mNativeVad: Long = 0L

    init {
        createVad(sampleRate, threshold)
    }

    fun isVoice(samples: ShortArray, energy: LongArray): Boolean = isVoise(samples, energy)

    fun getEnergy(samples: ShortArray): Long {
        var sum = 0L
        for (sample in samples) {
            // Sums absolute sample values, so samples -3 and 4 give energy 7.
            sum += kotlin.math.abs(sample.toInt())
        }
        return sum
    }

    fun destroy() {
        destoryVad()
    }

    companion object {
        /**
         * Loads the native library before any instance calls its external functions.
         */
        init {
            System.loadLibrary("tmk_algo")
        }
    }
}
