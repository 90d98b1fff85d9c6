/*
 * Stand-in for io.agora.rtm.SubscribeOptions (Agora RTM / Signaling SDK 2.x): the options of a
 * channel subscription. Only the members the SDK calls.
 */
package io.agora.rtm;

public class SubscribeOptions {
    private boolean withMessage = true;

    public void setWithMessage(boolean withMessage) {
        this.withMessage = withMessage;
    }
}
