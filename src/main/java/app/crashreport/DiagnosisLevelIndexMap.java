/*
 * Builds a table indexed by TmkDiagnosisLevel ordinal that gives ESSENTIAL, DIAGNOSTIC and TRACE
 * the branch numbers 1, 2 and 3; any other level keeps 0.
 */
package app.crashreport;

import co.rendania.translation.config.TmkDiagnosisLevel;

/** 诊断级别到 switch 分支索引的映射。 */
public abstract class DiagnosisLevelIndexMap {
    public static final int[] $SwitchMap$co$rendania$translation$config$TmkDiagnosisLevel;

    static {
        int[] map = new int[TmkDiagnosisLevel.values().length];
        // Each assignment is guarded on its own, so a constant missing at run time leaves its slot
        // 0 instead of failing class initialization.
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
