/*
 * Builds three ordinal-indexed tables, for TranslationMode, Scenario and EngineMode, each giving
 * the listed constants 1-based branch numbers in listing order while unlisted constants keep 0.
 * Every assignment is wrapped on its own, so a constant absent at run time leaves only its own
 * slot 0.
 */
package app.crypto2;

import co.rendania.translation.enums.Scenario;
import co.rendania.translation.enums.TranslationMode;

import engine.EngineMode;

/** 翻译模式、场景等枚举到 switch 分支索引的映射。 */
public abstract class TranslationModeSwitchMap {
    public static final int[] $SwitchMap$co$rendania$translation$enums$TranslationMode;
    public static final int[] $SwitchMap$co$rendania$translation$enums$Scenario;
    public static final int[] $SwitchMap$engine$EngineMode;

    static {
        // MIX 1, OFFLINE 2, ONLINE 3 and AUTO 4.
        int[] modeMap = new int[TranslationMode.values().length];
        try {
            modeMap[TranslationMode.MIX.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            modeMap[TranslationMode.OFFLINE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            modeMap[TranslationMode.ONLINE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            modeMap[TranslationMode.AUTO.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$co$rendania$translation$enums$TranslationMode = modeMap;
        // Only ONE_TO_ONE (1) and LISTEN (2) are set here; every other Scenario reads 0. This
        // numbering differs from the Scenario table in TransModeSwitchMap, so each table matches
        // only its own class's switches.
        int[] scenarioMap = new int[Scenario.values().length];
        try {
            scenarioMap[Scenario.ONE_TO_ONE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            scenarioMap[Scenario.LISTEN.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$co$rendania$translation$enums$Scenario = scenarioMap;
        // Branch numbers follow listing order, not ordinal order: FOURTH 1, FIFTH 2, SIXTH 3,
        // THIRD 4. So if THIRD had ordinal 2, engineMap[2] would hold 4.
        int[] engineMap = new int[EngineMode.values().length];
        try {
            engineMap[EngineMode.FOURTH.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            engineMap[EngineMode.FIFTH.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            engineMap[EngineMode.SIXTH.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            engineMap[EngineMode.THIRD.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$engine$EngineMode = engineMap;
    }
}
