/*
 * Builds three lookup tables that map a Scenario, TransModeType or
 * TmkTranslationPlaybackAudioDataMode constant to a branch number through its ordinal. The tables
 * are filled once in the static initializer. Constants that are not listed, or not present in the
 * loaded library, read as 0.
 */
package app.translation.channel;

import co.rendania.sdk.common.enums.TransModeType;
import co.rendania.translation.enums.Scenario;
import co.rendania.translation.enums.TmkTranslationPlaybackAudioDataMode;

/** 场景、模式与播放数据方式到 switch 分支序号的映射表 */
public abstract class ScenarioSwitchMap {
    /**
     * PRESENTATION, LISTEN, LISTEN_FAR and ONE_TO_ONE map to 1 to 4, so
     * Scenario.LISTEN_FAR.ordinal() indexes to 3.
     */
    public static final int[] $SwitchMap$co$rendania$translation$enums$Scenario;
    /**
     * Uses the same four names and numbers as the Scenario table, so a scenario and its matching
     * mode pick the same branch number.
     */
    public static final int[] $SwitchMap$co$rendania$sdk$common$enums$TransModeType;
    /**
     * AUDIO_FRAME_DELEGATE maps to 1 and PULL_PLAYBACK_AUDIO_FRAME_RAW_DATA to 2. Any other
     * playback mode gives 0.
     */
    public static final int[] $SwitchMap$co$rendania$translation$enums$TmkTranslationPlaybackAudioDataMode;

    static {
        int[] scenarios = new int[Scenario.values().length];
        // Each entry has its own try, so a NoSuchFieldError from a constant absent at runtime
        // skips only that entry.
        try {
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
