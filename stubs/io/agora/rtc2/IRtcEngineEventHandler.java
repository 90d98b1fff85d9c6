/*
 * Stand-in for io.agora.rtc2.IRtcEngineEventHandler (Agora RTC SDK 4.x): the callbacks the SDK
 * overrides, empty by default as in the real class.
 */
package io.agora.rtc2;

public abstract class IRtcEngineEventHandler {
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onError(int err) {
    }
}
