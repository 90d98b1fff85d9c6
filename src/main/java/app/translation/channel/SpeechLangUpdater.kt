/*
 * Requests a change of speech source and target languages through the owner's session and reports
 * the outcome through the two callbacks. Only on a successful response does it copy the first
 * non-blank language of each list into the owner's config.
 */
package app.translation.channel

import app.crypto2.StringDecryptor
import co.rendania.sdk.lingcast.net.model.SpeechResponse
import co.rendania.translation.TmkTranslationException.ErrorCodes

internal class SpeechLangUpdater(
    private val owner: ChannelController,
    private val sourceLangs: List<String>,
    private val targetLangs: List<String>,
    private val onSuccess: () -> Unit,
    private val onError: (Int, String) -> Unit,
) {
    suspend fun run() {
        // A null session gives a null response, which takes the error branch with INVALID_STATE
        // and the fallback message.
        val response: SpeechResponse? = owner.session?.requestSpeech(sourceLangs, targetLangs)
        if (response?.isSuccess == true) {
            // For example, [" ", " en "] stores "en". If every entry is blank, the config keeps
            // its old value, yet onSuccess still runs.
            sourceLangs.firstOrNull { it.isNotBlank() }?.let { owner.config.sourceLang = it.trim() }
            targetLangs.firstOrNull { it.isNotBlank() }?.let { owner.config.targetLang = it.trim() }
            onSuccess()
        } else {
            // A response that is present but unsuccessful passes on its own code, and its message
            // if it has one.
            val code = response?.code ?: ErrorCodes.INVALID_STATE
            val message = response?.message
                ?: StringDecryptor.stringFog.decrypt(byteArrayOf(0x9A.toByte(), 0xD9.toByte(), 0x6A.toByte(), 0x22.toByte(), 0xD4.toByte(), 0xBA.toByte(), 0x6D.toByte(), 0x36.toByte(), 0xF6.toByte(), 0xD9.toByte(), 0x77.toByte(), 0x65.toByte(), 0xF9.toByte(), 0xB4.toByte(), 0x6A.toByte(), 0x62.toByte(), 0xBF.toByte(), 0xDE.toByte(), 0x6D.toByte(), 0x31.toByte(), 0xFE.toByte(), 0xBA.toByte(), 0x72.toByte(), 0x2B.toByte(), 0xAC.toByte(), 0xD5.toByte(), 0x60.toByte()), byteArrayOf(0xD6.toByte(), 0xB0.toByte(), 0x04.toByte(), 0x45.toByte(), 0x97.toByte(), 0xDB.toByte(), 0x1E.toByte(), 0x42.toByte()))
            onError(code, message)
        }
    }
}
