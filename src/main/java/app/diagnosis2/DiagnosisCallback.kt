/*
 * Reacts to the outcome of a ResultCallback2 operation by logging through SdkDiagnosisManager and
 * scheduling follow-up work on the sink's coroutine scope. Success launches session.retrySetup with
 * the same attempt number and channel token; an error instead launches a coroutine that constructs
 * UploadCoroutine with the same arguments and runs it. Both methods return at once, since the work runs inside
 * the launched coroutines.
 */
package app.diagnosis2

import app.crypto2.StringDecryptor
import app.net.ChannelToken
import app.net.ResultCallback2
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import kotlinx.coroutines.launch

class DiagnosisCallback(
    private val session: AudioSink,
    private val token: ChannelToken?,
    private val attempt: Int,
) : ResultCallback2 {

    override fun onSuccess() {
        SdkDiagnosisManager.d(
            StringDecryptor.stringFog.decrypt(
                byteArrayOf(25, 89, -117, -19, -54, 60, -105, 86),
                byteArrayOf(85, 48, -27, -118, -119, 93, -28, 34)
            ),
            StringDecryptor.stringFog.decrypt(
                byteArrayOf(-55, -10, 118, -25, -119, 27, -102, -118, -48, -6, 114, -19, -113, 28),
                byteArrayOf(-91, -103, 17, -120, -4, 111, -70, -7)
            )
        )
        // session.scope is read through value at the moment of the call, so the launch uses
        // whatever scope the sink holds then.
        session.scope.value.launch {
            session.retrySetup(attempt, token)
        }
    }

    override fun onError(message: String) {
        SdkDiagnosisManager.d(
            StringDecryptor.stringFog.decrypt(
                byteArrayOf(67, 120, 84, 58, 45, -7, 106, 36),
                byteArrayOf(15, 17, 58, 93, 110, -104, 25, 80)
            ),
            StringDecryptor.stringFog.decrypt(
                byteArrayOf(-71, -122, 26, 100, -15, 12, 49, -47, -76, -128, 17, 126, -10, 29),
                byteArrayOf(-43, -23, 125, 11, -124, 120, 17, -73)
            )
        )
        session.scope.value.launch {
            UploadCoroutine(session, token, attempt)()
        }
    }
}
