/*
 * One channel creation of TmkTranslationSDK.createChannel, on the main thread: the channel is
 * made for the config, then initialised (engine init), joined to the room's dialog and started,
 * as the channel's own initAsync, joinAsync and start drive them. Success installs it in the
 * channel registry's slot and as the room's activeChannel and reports it once; a failure, the
 * timeout (2001107) or a cancelled token destroys it. A cancelled token reports nothing.
 */
package co.rendania.translation

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.cancel.CancellationToken
import app.cancel.RoomChannelKey
import app.cancel.SlotRegistry
import co.rendania.translation.config.TmkTransChannelConfig
import co.rendania.translation.listener.CreateChannelCallback
import co.rendania.translation.model.TmkTranslationRoom
import co.rendania.translation.model.TmkTranslationRoomDialogResponse
import co.rendania.translation.model.TmkTranslationRoomJoinState
import java.util.concurrent.atomic.AtomicBoolean

internal class CreateChannelTask(
    private val context: Context,
    private val config: TmkTransChannelConfig,
    private val room: TmkTranslationRoom,
    private val dialog: TmkTranslationRoomDialogResponse,
    private val token: CancellationToken,
    private val timeoutMs: Long,
    private val registry: SlotRegistry,
    private val callback: CreateChannelCallback,
) {
    private val done = AtomicBoolean(false)
    private val handler = Handler(Looper.getMainLooper())
    private var channel: TmkTranslationChannel? = null
    private var join: Cancelable? = null
    private val timeout = Runnable { fail(TmkTranslationException.ErrorCodes.NETWORK_UNAVAILABLE, "channel creation timed out after $timeoutMs ms") }

    fun start() {
        token.setCancelCallback { handler.post { fail(TmkTranslationException.ErrorCodes.CHANNEL_CREATION_FAILED, "channel creation cancelled") } }
        if (done.get()) return
        handler.postDelayed(timeout, timeoutMs)
        val created = TmkTranslationChannel(config, context)
        channel = created
        room.markJoining()
        created.initAsync(
            onReady = {
                if (!done.get()) {
                    join = created.joinAsync(
                        dialog,
                        onSuccess = {
                            if (!done.get()) created.start({ succeed(created) }, { code, message -> fail(code, message) })
                        },
                        onError = { code, message -> fail(code, message) },
                    )
                }
            },
            onError = { code, message -> fail(code, message) },
        )
    }

    private fun succeed(created: TmkTranslationChannel) {
        if (!done.compareAndSet(false, true)) return
        handler.removeCallbacks(timeout)
        val installed = registry.installChannel(token, RoomChannelKey, created, room)
        if (!installed.installed) {
            created.destroy()
            return
        }
        installed.previous?.takeIf { it !== created }?.destroy()
        room.activeChannel = created
        callback.onSuccess(created)
    }

    private fun fail(code: Int, message: String) {
        if (!done.compareAndSet(false, true)) return
        handler.removeCallbacks(timeout)
        join?.cancel()
        channel?.destroy()
        if (room.joinState() == TmkTranslationRoomJoinState.JOINING) room.markJoinFailed()
        registry.cancelChannelCreation(token, RoomChannelKey)
        if (token.isCanceled()) return
        val error = TmkTranslationException.wrap(code, message, null)
        callback.onError(error.errorCode, error)
    }
}
