/*
 * Stand-in for io.agora.rtc2.RtcConnection (Agora RTC SDK 4.x): one connection, a channel name and
 * the local user id.
 */
package io.agora.rtc2;

public class RtcConnection {
    public String channelId;
    public int localUid;

    public RtcConnection(String channelId, int localUid) {
        this.channelId = channelId;
        this.localUid = localUid;
    }
}
