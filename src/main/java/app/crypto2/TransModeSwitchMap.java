/*
 * Builds two ordinal-indexed tables of 1-based branch numbers, one for TransModeType and one for
 * Scenario, in the order the constants are listed. Unlisted constants stay 0, and a constant
 * missing at run time is skipped through its own NoSuchFieldError catch.
 */
package app.crypto2;

import co.rendania.sdk.common.enums.TransModeType;
import co.rendania.translation.enums.Scenario;

/** 翻译模式枚举值到 switch 分支索引的映射。 */
public abstract class TransModeSwitchMap {
    public static final int[] $SwitchMap$co$rendania$sdk$common$enums$TransModeType;
    public static final int[] $SwitchMap$co$rendania$translation$enums$Scenario;

    static {
        // PRESENTATION 1, LISTEN 2, LISTEN_FAR 3, ONE_TO_ONE 4, NONE 5.
        int[] modeMap = new int[TransModeType.values().length];
        try {
            modeMap[TransModeType.PRESENTATION.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            modeMap[TransModeType.LISTEN.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            modeMap[TransModeType.LISTEN_FAR.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            modeMap[TransModeType.ONE_TO_ONE.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            modeMap[TransModeType.NONE.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$co$rendania$sdk$common$enums$TransModeType = modeMap;
        // Scenario gets the same numbers as the first four TransModeType entries, PRESENTATION 1
        // to ONE_TO_ONE 4, so matching names share a branch number here.
        int[] scenarioMap = new int[Scenario.values().length];
        try {
            scenarioMap[Scenario.PRESENTATION.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            scenarioMap[Scenario.LISTEN.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            scenarioMap[Scenario.LISTEN_FAR.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            scenarioMap[Scenario.ONE_TO_ONE.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$co$rendania$translation$enums$Scenario = scenarioMap;
    }
}
