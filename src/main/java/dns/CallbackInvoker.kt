/*
 * Runs each callback by posting it to LogWriter's shared writer, not inline.
 */
package dns

import app.filewriter.LogWriter

class CallbackInvoker(receiver: LogWriter) : Function1<Function0<Unit>, Unit> {

    override fun invoke(function0: Function0<Unit>) {
        LogWriter.writer.submitCallback(function0)
    }
}
