/*
 * Builds one table mapping each TmkTranslationChannelState to a branch number through its ordinal.
 * It is filled once in the static initializer, and unlisted or missing states read as 0.
 */
package app.translation.channel;

import co.rendania.translation.model.TmkTranslationChannelState;

/** 通道状态到 switch 分支序号的映射表 */
public abstract class ChannelStateSwitchMap {
    /**
     * IDLE, STOPPED, FAILED, STARTING, RUNNING, RECONNECTING and DEGRADED give 1 to 7 in that
     * order, so RUNNING gives 5.
     */
    public static final int[] $SwitchMap$co$rendania$translation$model$TmkTranslationChannelState;

    static {
        // Sized from values(), so every ordinal of the loaded enum indexes safely.
        int[] states = new int[TmkTranslationChannelState.values().length];
        // Each entry is guarded on its own, so a state absent at runtime leaves only its slot at
        // 0.
        try {
            states[TmkTranslationChannelState.IDLE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            states[TmkTranslationChannelState.STOPPED.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            states[TmkTranslationChannelState.FAILED.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            states[TmkTranslationChannelState.STARTING.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            states[TmkTranslationChannelState.RUNNING.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            states[TmkTranslationChannelState.RECONNECTING.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            states[TmkTranslationChannelState.DEGRADED.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$co$rendania$translation$model$TmkTranslationChannelState = states;
    }
}
