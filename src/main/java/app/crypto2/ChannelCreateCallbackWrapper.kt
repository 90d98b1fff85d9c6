/*
 * Wraps a channel-creation callback so that each result is first recorded as a workflow step and
 * then forwarded unchanged to the delegate.
 */
package app.crypto2

import co.rendania.translation.TmkTranslationChannel
import co.rendania.translation.listener.CreateChannelCallback
import dns.DialogLogger

class ChannelCreateCallbackWrapper(
    @JvmField val workflow: DialogLogger,
    @JvmField val delegate: CreateChannelCallback
) : CreateChannelCallback {
    override fun onSuccess(channel: TmkTranslationChannel) {
        // Logging comes before delegation, so the step is recorded even if the delegate throws.
        workflow.logWorkflowStep(TODO("#7: workflow step label of a created channel: one of the LanguageStrings.decodedStringNN constants, which one is not known"), null)
        delegate.onSuccess(channel)
    }

    override fun onError(errorCode: Int, exception: Exception) {
        workflow.logWorkflowStep(TODO("#7: workflow step label of a failed channel creation: one of the LanguageStrings.decodedStringNN constants, which one is not known"), exception.message)
        delegate.onError(errorCode, exception)
    }
}
