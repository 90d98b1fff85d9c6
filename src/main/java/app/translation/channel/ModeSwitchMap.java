/*
 * Builds two lookup tables that map a Scenario or TransModeType constant to a branch number
 * through its ordinal. They are filled once when the class initializes. Unlisted or missing
 * constants read as 0.
 */
package app.translation.channel;

import co.rendania.sdk.common.enums.TransModeType;
import co.rendania.translation.enums.Scenario;

/** 场景与模式到 switch 分支序号的映射表 */
public abstract class ModeSwitchMap {
    /**
     * PRESENTATION, LISTEN, LISTEN_FAR and ONE_TO_ONE map to 1 to 4, so LISTEN gives 2.
     */
    public static final int[] $SwitchMap$co$rendania$translation$enums$Scenario;
    /**
     * Same four names and numbers as the Scenario table.
     */
    public static final int[] $SwitchMap$co$rendania$sdk$common$enums$TransModeType;

    static {
        int[] scenarios = new int[Scenario.values().length];
        // The per-entry try leaves just that slot at 0 if the constant is absent from the loaded
        // enum.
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
