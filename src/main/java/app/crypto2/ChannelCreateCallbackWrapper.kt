/*
 * Wraps a channel-creation callback so that each result is first recorded as a workflow step and
 * then forwarded unchanged to the delegate.
 */
package app.crypto2

import co.rendania.translation.TmkTranslationChannel
import co.rendania.translation.listener.CreateChannelCallback
import dns.DialogLogger
import dns.LanguageStrings

class ChannelCreateCallbackWrapper(
    @JvmField val workflow: DialogLogger,
    @JvmField val delegate: CreateChannelCallback
) : CreateChannelCallback {
    override fun onSuccess(channel: TmkTranslationChannel) {
        // Logging comes before delegation, so the step is recorded even if the delegate throws.
        workflow.logWorkflowStep(LanguageStrings.CREATE_CHANNEL_SUCCESS, null)
        delegate.onSuccess(channel)
    }

    override fun onError(errorCode: Int, exception: Exception) {
        workflow.logWorkflowStep(LanguageStrings.CREATE_CHANNEL_ERROR, exception.message)
        delegate.onError(errorCode, exception)
    }
}
