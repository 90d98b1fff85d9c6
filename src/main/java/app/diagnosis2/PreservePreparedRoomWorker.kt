/*
 * When persist is set, hands a non-empty room text to the owner's handleRoomDialog; otherwise it
 * only records a diagnosis warning.
 */
package app.diagnosis2

import app.crypto2.StringDecryptor
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager

class PreservePreparedRoomWorker(
    private val text: String,
    private val persist: Boolean,
    private val owner: AudioSink
) {
    suspend fun execute() {
        // An empty room string skips both branches, so nothing is stored and nothing is logged.
        if (text.isNotEmpty()) {
            if (persist) {
                owner.handleRoomDialog(text)
            } else {
                // Room is kept as is; only a diagnosis warning is recorded
                SdkDiagnosisManager.w(StringDecryptor.decrypt(byteArrayOf(91, -114, -14, -34, -33, 58, -10, 94), byteArrayOf(23, -25, -100, -71, -100, 91, -123, 42)), "preserve prepared room on leave room=$text")
            }
        }
    }
}
