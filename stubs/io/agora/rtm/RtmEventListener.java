/*
 * Stand-in for io.agora.rtm.RtmEventListener (Agora RTM 2.x): the events the SDK handles, empty by
 * default as in the real interface.
 */
package io.agora.rtm;

public interface RtmEventListener {
    default void onMessageEvent(MessageEvent event) {
    }

    default void onConnectionStateChanged(String channelName, RtmConstants.RtmConnectionState state,
                                          RtmConstants.RtmConnectionChangeReason reason) {
    }
}
