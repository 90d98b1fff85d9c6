/*
 * Stand-in for io.agora.rtm.RtmClient (Agora RTM / Signaling SDK 2.x): only the members the SDK
 * calls. The in-process "cloud" they talk to belongs to issue #5.
 */
package io.agora.rtm;

public class RtmClient {
    protected RtmClient() {
    }

    public void subscribe(String channelName, SubscribeOptions options, ResultCallback<Void> resultCallback) {
        throw new UnsupportedOperationException("TODO #5: subscribe to the channel's messages in the in-process cloud");
    }
}
