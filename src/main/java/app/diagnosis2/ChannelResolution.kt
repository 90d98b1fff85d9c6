/*
 * What RtmMessageHandler needs from the engine that owns an RTM client: whether a session and
 * client are still current, where to post results, and how to report channel states.
 */
package app.diagnosis2

import android.os.Handler
import app.net.ChannelToken
import app.session2.SessionController
import app.speech.SpeechListener
import co.rendania.translation.model.TmkTranslationChannelStateReason
import kotlinx.coroutines.CoroutineScope

interface ChannelResolution {
    val isReady: Boolean

    /** Main-thread handler the listener callbacks are posted to. */
    val handler: Handler

    val speechListener: SpeechListener?

    val scope: CoroutineScope

    val sessionController: SessionController?

    fun isActiveSession(sessionId: Int, token: ChannelToken): Boolean

    suspend fun releaseChannel(token: ChannelToken, sessionId: Int)

    fun normalizeTraceId(traceId: String?): String?

    fun reportConnectionState(label: String, state: Int, reason: Int)

    fun updateChannelState(
        kind: ChannelType.ChannelKind,
        state: ChannelType.ChannelState,
        reason: TmkTranslationChannelStateReason,
        errorCode: Int? = null,
        errorMessage: String,
        isError: Boolean = false,
        sessionId: Int,
    )
}
