/*
 * Stand-in for io.agora.rtm.RtmConstants (Agora RTM / Signaling SDK 2.x): only the constants the
 * SDK uses, with the values the library documents.
 */
package io.agora.rtm;

public class RtmConstants {
    public enum RtmConnectionState {
        DISCONNECTED(1),
        CONNECTING(2),
        CONNECTED(3),
        RECONNECTING(4),
        FAILED(5);

        private final int value;

        RtmConnectionState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum RtmConnectionChangeReason {
        JOIN_SUCCESS(1),
        INTERRUPTED(2),
        BANNED_BY_SERVER(3),
        TOKEN_EXPIRED(9),
        KEEP_ALIVE_TIMEOUT(14),
        REJOIN_SUCCESS(15),
        LOST(16),
        SAME_UID_LOGIN(19),
        LOGIN_SUCCESS(10001);

        private final int value;

        RtmConnectionChangeReason(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
