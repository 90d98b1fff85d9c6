/*
 * Reads the session's current request runner and creates a dialog through its executeWithRetry
 * wrapper.
 */
package app.diagnosis2

import app.room2.CreateDialogLambda
import co.rendania.sdk.lingcast.net.model.CreateDialogReq

internal class CreateDialogSuspend(
    private val session: AudioSink,
    private val request: CreateDialogReq
) : suspend () -> Any? {
    override suspend operator fun invoke(): Any? {
        // The runner is read on each invocation, not at construction.
        val runner = session.requestRunner.value
        return runner.executeWithRetry(CreateDialogLambda(runner, request))
    }
}
