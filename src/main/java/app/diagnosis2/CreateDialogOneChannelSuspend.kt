/*
 * Creates a one-channel dialog by passing the request to the session's current runner inside
 * executeWithRetry, read afresh on each invocation.
 */
package app.diagnosis2

import app.room2.CreateDialogOneChannelLambda
import co.rendania.sdk.lingcast.net.model.CreateDialogOneChannelReq

internal class CreateDialogOneChannelSuspend(
    private val session: AudioSink,
    private val request: CreateDialogOneChannelReq
) : suspend () -> Any? {
    override suspend operator fun invoke(): Any? {
        val runner = session.requestRunner.value
        return runner.executeWithRetry(CreateDialogOneChannelLambda(runner, request))
    }
}
