/*
 * Tests AudioVadJni: isVoice writes a frame's energy into the one-slot array and reports voice
 * only when the frame is loud enough, the threshold moves that line, and after destroy no voice is
 * reported.
 */
package co.rendania.speech.jni

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AudioVadJniTest {

    /**
     * A 320-sample frame alternating +amplitude and -amplitude, so every sample has the same
     * magnitude.
     */
    private fun tone(amplitude: Int) = ShortArray(320) { i -> (if (i % 2 == 0) amplitude else -amplitude).toShort() }

    @Test
    fun detectsVoiceByEnergyAndReportsIt() {
        val vad = AudioVadJni()
        val energy = LongArray(1)

        assertFalse(vad.isVoice(ShortArray(320), energy))
        assertEquals(0L, energy[0])

        val speech = tone(3000)
        assertTrue(vad.isVoice(speech, energy))
        assertEquals(vad.getEnergy(speech), energy[0])

        assertFalse(vad.isVoice(tone(200), energy))
        vad.destroy()
        assertFalse(vad.isVoice(speech, energy))
    }

    @Test
    fun thresholdSetsHowLoudVoiceMustBe() {
        // Threshold 5 rejects the 500-amplitude tone that threshold 0.1 accepts.
        val strict = AudioVadJni(threshold = 5f)
        val lenient = AudioVadJni(threshold = 0.1f)
        val quiet = tone(500)
        assertFalse(strict.isVoice(quiet, LongArray(1)))
        assertTrue(lenient.isVoice(quiet, LongArray(1)))
        strict.destroy()
        lenient.destroy()
    }
}
