/*
 * Waits half a second, then binds the channel token at the given index on the session.
 */
package app.diagnosis2

import app.net.ChannelToken
import kotlinx.coroutines.delay

internal class DelayedInvokeSuspend(
    private val session: AudioSink,
    private val token: ChannelToken,
    private val index: Int
) {
    suspend operator fun invoke() {
        delay(500L)
        session.bindChannel(index, token)
    }
}
