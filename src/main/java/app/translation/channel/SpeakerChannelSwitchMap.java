/*
 * Builds lookup tables that map a SpeakerChannel, Scenario or TransModeType constant to a branch
 * number through its ordinal. They are filled once in the static initializer. Unlisted constants,
 * or ones the loaded library lacks, read as 0.
 */
package app.translation.channel;

import co.rendania.sdk.common.enums.TransModeType;
import co.rendania.sdk.common.models.SpeakerChannel;
import co.rendania.translation.enums.Scenario;

/** 扬声器声道、场景与模式到 switch 分支序号的映射表 */
public abstract class SpeakerChannelSwitchMap {
    /**
     * LEFT maps to 1 and RIGHT to 2. Any other channel gives 0.
     */
    public static final int[] $SwitchMap$co$rendania$sdk$common$models$SpeakerChannel;
    /**
     * PRESENTATION through ONE_TO_ONE map to 1 to 4 in the listed order, so ONE_TO_ONE gives 4.
     */
    public static final int[] $SwitchMap$co$rendania$translation$enums$Scenario;
    /**
     * Mirrors the Scenario numbering, so matching scenario and mode names yield the same branch
     * number.
     */
    public static final int[] $SwitchMap$co$rendania$sdk$common$enums$TransModeType;

    static {
        int[] channels = new int[SpeakerChannel.values().length];
        // A separate try per constant keeps one missing enum field from aborting the whole table.
        // That slot simply stays 0.
        try {
            channels[SpeakerChannel.LEFT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            channels[SpeakerChannel.RIGHT.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$co$rendania$sdk$common$models$SpeakerChannel = channels;

        int[] scenarios = new int[Scenario.values().length];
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
    }
}
