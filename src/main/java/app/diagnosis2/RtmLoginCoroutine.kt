/*
 * Runs the session's login and moves the session to its next state based on the result. A
 * successful login resets the session controller, marks the primary channel ACTIVE with reason
 * STARTED and notifies speechListener. A failed login mutes the controller and passes the
 * exception to handleFailure. Either way resources are then released, unless the session was
 * released or stopped during the login, in which case nothing further happens.
 */
package app.diagnosis2

import app.crypto2.StringDecryptor
import co.rendania.offlinesdk.diagnosis.SdkDiagnosisManager
import co.rendania.translation.model.TmkTranslationChannelStateReason

internal suspend fun runRtmLogin(session: AudioSink) {
    // login() suspends until the attempt finishes and returns a Result, so an error arrives as a
    // failure value, not as a thrown exception.
    val loginResult = session.login()
    loginResult.onSuccess {
        // onSuccess is inline, so this return exits runRtmLogin itself and skips releaseResources
        // as well.
        if (session.released || session.stopped) {
            return
        }
        session.logEvent(
            AudioSink.SessionEvent.LOGIN_SUCCESS,
            StringDecryptor.stringFog.decrypt(
                byteArrayOf(9, 87, -88, 31, 17, -88, 4, 93, 9, 87, -90, 31, 2, -93, 1, 25, 2),
                byteArrayOf(123, 35, -53, 63, 112, -58, 96, 125)
            )
        )
        SdkDiagnosisManager.d(
            StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf()),
            StringDecryptor.stringFog.decrypt(
                byteArrayOf(
                    28, 111, 26, -96, -96, 123, 100, 118,
                    14, 101, 18, -43, -125, 74, 99, 81,
                    45, 114, 35, -122, -65, 81, 83, 71,
                    42, 85, 36, -43, -118, 86, 95, 73,
                    111, 79, 57, -100, -104, 118, 68, 73,
                    97, 72, 56, -127, -123, 66, 73, 118,
                    42, 71, 51, -116, -93, 74, 119, 72,
                    32, 68, 54, -103, -66, 65, 81, 64,
                    54, 6, 53, -121, -115, 74, 83, 76
                ),
                byteArrayOf(79, 38, 87, -11, -20, 36, 48, 36)
            )
        )
        // The controller is stopped, flushed and reset in that order before the channel is marked
        // active; each call is skipped if there is no controller.
        session.sessionController?.stop()
        session.sessionController?.flush()
        session.sessionController?.reset()
        session.changeState(
            ChannelType.ChannelKind.PRIMARY,
            ChannelType.ChannelState.ACTIVE,
            TmkTranslationChannelStateReason.STARTED,
            message = StringDecryptor.stringFog.decrypt(
                byteArrayOf(122, -86, -98, -112, -44, 126, 103, 109, 122, -86, -112, -112, -57, 117, 98, 41, 113),
                byteArrayOf(8, -34, -3, -80, -75, 16, 3, 77)
            )
        )
        session.speechListener?.onSuccess()
        session.releaseResources()
    }
    // For a successful Result this is null, so only one of the two branches runs.
    val failure = loginResult.exceptionOrNull()
    if (failure != null) {
        if (session.released || session.stopped) {
            return
        }
        session.sessionController?.mute()
        // inLogin = true tells handleFailure that the error came from the login step.
        session.handleFailure(failure, inLogin = true)
        session.releaseResources()
    }
}
