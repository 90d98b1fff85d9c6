/*
 * Stand-in for io.agora.rtc2.RtcEngineEx (Agora RTC SDK 4.x), the engine with several connections:
 * only the members the SDK calls, on the in-process cloud (see RtcEngine).
 */
package io.agora.rtc2;

import io.agora.cloud.Cloud;

/**
 * Joins ignore the token and report an elapsed time of 0, while the real SDK checks the token and
 * reports how long the join took.
 */
public class RtcEngineEx extends RtcEngine {
    protected RtcEngineEx() {
    }

    RtcEngineEx(RtcEngineConfig config) {
        super(config);
    }

    public int joinChannelEx(String token, RtcConnection connection, ChannelMediaOptions options,
                             IRtcEngineEventHandler eventHandler) {
        if (connection == null || connection.channelId == null || connection.channelId.isEmpty()) {
            return -2;
        }
        Connection joined = new Connection(connection.channelId, connection.localUid, eventHandler);
        applyOptions(joined, options);
        connections.put(key(connection.channelId, connection.localUid), joined);
        Cloud.join(connection.channelId, connection.localUid, joined);
        if (eventHandler != null) {
            Cloud.post(() -> eventHandler.onJoinChannelSuccess(connection.channelId, connection.localUid, 0));
        }
        return 0;
    }

    public int leaveChannelEx(RtcConnection connection) {
        Connection joined = connections.remove(key(connection.channelId, connection.localUid));
        if (joined != null) {
            Cloud.leave(joined.channelId, joined.uid, joined);
        }
        return 0;
    }

    public int setSubscribeAudioAllowlistEx(int[] uidList, RtcConnection connection) {
        Connection joined = connections.get(key(connection.channelId, connection.localUid));
        if (joined == null) {
            return -7;
        }
        joined.allowlist = toSet(uidList);
        return 0;
    }
}
