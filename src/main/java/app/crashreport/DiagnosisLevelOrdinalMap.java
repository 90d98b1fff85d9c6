/*
 * Fills a lookup array, sized to every TmkDiagnosisLevel value, where ESSENTIAL maps to 1,
 * DIAGNOSTIC to 2 and TRACE to 3.
 */
package app.crashreport;

import co.rendania.translation.config.TmkDiagnosisLevel;

/** 诊断级别到 switch 分支索引的映射。 */
public abstract class DiagnosisLevelOrdinalMap {
    public static final int[] $SwitchMap$co$rendania$translation$config$TmkDiagnosisLevel;

    static {
        int[] map = new int[TmkDiagnosisLevel.values().length];
        // A NoSuchFieldError for one constant is swallowed, so that slot stays 0 and the remaining
        // entries are still filled.
        try {
            map[TmkDiagnosisLevel.ESSENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            map[TmkDiagnosisLevel.DIAGNOSTIC.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            map[TmkDiagnosisLevel.TRACE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$co$rendania$translation$config$TmkDiagnosisLevel = map;
    }
}
