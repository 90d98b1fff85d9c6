/*
 * Handles the completion of a translation channel start and acts on the first result only: success
 * registers the channel, while failure clears its started flag and unregisters it. Either
 * outcome's optional action is posted to the channel's main handler.
 */
package app.crypto2

import app.translation.channel.CompletionListener
import co.rendania.translation.TmkTranslationChannel
import java.util.concurrent.atomic.AtomicBoolean

class ChannelStartCallback(
    @JvmField val channel: TmkTranslationChannel,
    @JvmField val onSuccessAction: (() -> Unit)?,
    @JvmField val onErrorAction: ((Int, String) -> Unit)?
) : CompletionListener {
    @JvmField
    val completed = AtomicBoolean(false)

    override fun onSuccess() {
        // compareAndSet turns any later or concurrent callback into a no-op.
        if (!completed.compareAndSet(false, true)) return
        // 已启动完成
        channel.register()
        onSuccessAction?.let { action ->
            channel.mainHandler.post { action.invoke() }
        }
    }

    override fun onError(errorCode: Int, errorMsg: String) {
        if (!completed.compareAndSet(false, true)) return
        channel.started.set(false)
        channel.unregister()
        onErrorAction?.let { action ->
            channel.mainHandler.post { action.invoke(errorCode, errorMsg) }
        }
    }
}
