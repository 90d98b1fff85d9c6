/*
 * Builds a .pcm file name from a tag, sample rate and channel count, optionally under a prefix the
 * caller gives.
 */
package app.filewriter

import app.crypto2.StringDecryptor

object PcmFileNamer {
    fun buildFileName(
        tag: String,
        sampleRate: Int,
        channels: Int,
        fileNamePrefix: String?
    ): String {
        // Non-positive inputs fall back to 16000 Hz and one channel.
        val usedSampleRate = if (sampleRate > 0) sampleRate else 16000
        val usedChannels = if (channels > 0) channels else 1
        if (!fileNamePrefix.isNullOrBlank()) {
            // The prefix form drops the channel count and always writes 1, so prefix rec, tag mic
            // and rate 0 give rec_mic_16000_1.pcm.
            return "${fileNamePrefix}_${tag}_${usedSampleRate}_1.pcm"
        }
        // Without a prefix the tag is left out of the name and only selects one of two decrypted
        // base names.
        val baseName = if (tag == StringDecryptor.stringFog.decrypt(
                byteArrayOf(114, 101, -6, 87, -118, -98),
                byteArrayOf(29, 16, -114, 39, -1, -22, 113, -60)
            )
        ) {
            StringDecryptor.stringFog.decrypt(
                byteArrayOf(-19, -69, 39, -86, 34, 57, 108, 55, -10, -67, 12, -69, 34, 41, 90, 44),
                byteArrayOf(-126, -50, 83, -38, 87, 77, 51, 67)
            )
        } else {
            StringDecryptor.stringFog.decrypt(
                byteArrayOf(91, 85, 36, 54, 113, 71, 21, -125, 86, 82, 59),
                byteArrayOf(50, 59, 84, 67, 5, 24, 116, -10)
            )
        }
        return "${baseName}_${usedSampleRate}_${usedChannels}.pcm"
    }
}
