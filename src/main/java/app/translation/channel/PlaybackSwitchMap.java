/*
 * Builds three ordinal-indexed tables that map Scenario, TransModeType and
 * TmkTranslationPlaybackAudioDataMode constants to branch numbers. They are filled once in the
 * static initializer. Any constant that is not listed, or not found at runtime, reads as 0.
 */
package app.translation.channel;

import co.rendania.sdk.common.enums.TransModeType;
import co.rendania.translation.enums.Scenario;
import co.rendania.translation.enums.TmkTranslationPlaybackAudioDataMode;

/** 场景、模式与播放数据方式到 switch 分支序号的映射表 */
public abstract class PlaybackSwitchMap {
    /**
     * PRESENTATION through ONE_TO_ONE give 1 to 4 in the listed order, so PRESENTATION gives 1.
     */
    public static final int[] $SwitchMap$co$rendania$translation$enums$Scenario;
    /**
     * Numbered like the Scenario table, so PRESENTATION gives 1 here as well.
     */
    public static final int[] $SwitchMap$co$rendania$sdk$common$enums$TransModeType;
    /**
     * AUDIO_FRAME_DELEGATE gives 1 and PULL_PLAYBACK_AUDIO_FRAME_RAW_DATA gives 2.
     */
    public static final int[] $SwitchMap$co$rendania$translation$enums$TmkTranslationPlaybackAudioDataMode;

    static {
        // The array length comes from values(), so any ordinal of the loaded enum is in range.
        int[] scenarios = new int[Scenario.values().length];
        try {
            // If this constant is missing at runtime, NoSuchFieldError is caught and only this
            // slot stays 0.
            scenarios[Scenario.PRESENTATION.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            scenarios[Scenario.LISTEN.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            scenarios[Scenario.LISTEN_FAR.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            scenarios[Scenario.ONE_TO_ONE.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$co$rendania$translation$enums$Scenario = scenarios;

        int[] modes = new int[TransModeType.values().length];
        try {
            modes[TransModeType.PRESENTATION.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            modes[TransModeType.LISTEN.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            modes[TransModeType.LISTEN_FAR.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            modes[TransModeType.ONE_TO_ONE.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$co$rendania$sdk$common$enums$TransModeType = modes;

        int[] playbackModes = new int[TmkTranslationPlaybackAudioDataMode.values().length];
        try {
            playbackModes[TmkTranslationPlaybackAudioDataMode.AUDIO_FRAME_DELEGATE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            playbackModes[TmkTranslationPlaybackAudioDataMode.PULL_PLAYBACK_AUDIO_FRAME_RAW_DATA.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$co$rendania$translation$enums$TmkTranslationPlaybackAudioDataMode = playbackModes;
    }
}
