/*
 * A suspend lambda object that, when launched in a coroutine, sets the ChannelController's runtime
 * state to IDLE with reason NONE and then calls the supplied callback.
 */
package app.translation.channel

import app.crypto2.StringDecryptor
import co.rendania.translation.model.TmkTranslationChannelState
import co.rendania.translation.model.TmkTranslationChannelStateReason
import kotlinx.coroutines.CoroutineScope

/**
 * 协程体：将通道运行状态写回空闲，然后执行回调。
 */
internal class ResetIdleStateLambda(
    private val engine: ChannelController,
    private val onComplete: () -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        engine.updateRuntimeState(
            TmkTranslationChannelState.IDLE,
            TmkTranslationChannelStateReason.NONE,
            null,
            StringDecryptor.stringFog.decrypt(byteArrayOf(52, -27, -52, -66, 105, -8, -67, -128, 50, -8, -44, -78, 105, -67, -8, -126, 60, -30, -50, -78, 39, -12, -13, -123, 47, -30, -63, -69, 110, -25, -8, -120), byteArrayOf(91, -117, -96, -41, 7, -99, -99, -20))
        )
        // The callback runs only after updateRuntimeState returns, so an exception from that call
        // skips it; the scope argument is not used.
        onComplete()
    }
}
