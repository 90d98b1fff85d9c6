/*
 * Runs each no-argument task it is invoked with on the shared LogWriter.writer executor.
 */
package dns

import app.filewriter.LogWriter

class AuthCallbackInvoker(private val receiver: LogWriter) : Function1<Function0<Unit>, Unit> {
    override fun invoke(task: Function0<Unit>) {
        LogWriter.writer.submitTask(task)
    }
}
