/*
 * Stand-in for io.agora.rtc2.RtcEngineEx (Agora RTC SDK 4.x), the engine with several connections:
 * only the members the SDK calls. The in-process "cloud" they talk to belongs to issue #5.
 */
package io.agora.rtc2;

public class RtcEngineEx extends RtcEngine {
    protected RtcEngineEx() {
    }

    public int joinChannelEx(String token, RtcConnection connection, ChannelMediaOptions options,
                             IRtcEngineEventHandler eventHandler) {
        throw new UnsupportedOperationException("TODO #5: join a further connection in the in-process cloud");
    }

    public int setSubscribeAudioAllowlistEx(int[] uidList, RtcConnection connection) {
        throw new UnsupportedOperationException("TODO #5: subscribe the connection to these remote uids only");
    }
}
