/*
 * Builds two lookup tables that turn an RTM connection state or connection change reason into a
 * small branch number, indexed by the constant's ordinal. Both arrays are filled once, when the
 * class initializes. A constant with no entry, or one the loaded RTM library lacks, reads as 0.
 */
package app.diagnosis;

import io.agora.rtm.RtmConstants;

/** RTM 连接状态与变更原因到 switch 分支序号的映射表 */
public abstract class RtmSwitchMap {
    /**
     * Indexed by RtmConnectionState.ordinal(). DISCONNECTED through FAILED give 1 to 5 in the
     * listed order, so CONNECTED gives 3, and any other state gives 0.
     */
    public static final int[] $SwitchMap$io$agora$rtm$RtmConstants$RtmConnectionState;
    /**
     * Indexed by RtmConnectionChangeReason.ordinal(). The nine listed reasons give 1 to 9 in
     * order, so TOKEN_EXPIRED gives 4, and any other reason gives 0.
     */
    public static final int[] $SwitchMap$io$agora$rtm$RtmConstants$RtmConnectionChangeReason;

    static {
        // The array is sized from values(), so every ordinal the loaded enum can produce is a
        // valid index.
        int[] states = new int[RtmConstants.RtmConnectionState.values().length];
        // Each assignment has its own try. If a constant is missing from the runtime enum,
        // NoSuchFieldError skips only that entry, which stays 0, and the rest are still filled.
        try {
            states[RtmConstants.RtmConnectionState.DISCONNECTED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            states[RtmConstants.RtmConnectionState.CONNECTING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            states[RtmConstants.RtmConnectionState.CONNECTED.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            states[RtmConstants.RtmConnectionState.RECONNECTING.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            states[RtmConstants.RtmConnectionState.FAILED.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$io$agora$rtm$RtmConstants$RtmConnectionState = states;

        // The reason table follows the same rules as the state table, with its own sizing from
        // values().
        int[] reasons = new int[RtmConstants.RtmConnectionChangeReason.values().length];
        try {
            reasons[RtmConstants.RtmConnectionChangeReason.INTERRUPTED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            reasons[RtmConstants.RtmConnectionChangeReason.LOST.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            reasons[RtmConstants.RtmConnectionChangeReason.KEEP_ALIVE_TIMEOUT.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            reasons[RtmConstants.RtmConnectionChangeReason.TOKEN_EXPIRED.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            reasons[RtmConstants.RtmConnectionChangeReason.SAME_UID_LOGIN.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            reasons[RtmConstants.RtmConnectionChangeReason.BANNED_BY_SERVER.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            reasons[RtmConstants.RtmConnectionChangeReason.REJOIN_SUCCESS.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            reasons[RtmConstants.RtmConnectionChangeReason.JOIN_SUCCESS.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            reasons[RtmConstants.RtmConnectionChangeReason.LOGIN_SUCCESS.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$io$agora$rtm$RtmConstants$RtmConnectionChangeReason = reasons;
    }
}
