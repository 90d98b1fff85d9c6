/*
 * Maps each WorkStageType ordinal to a branch number: FIRST 1, SECOND 2, THIRD 3, and every other
 * stage 0.
 */
package app.crashreport;

/** 工作阶段到 switch 分支索引的映射。 */
public abstract class WorkStageSwitchMap {
    public static final int[] $SwitchMap$crashreport$WorkStageType;

    static {
        int[] map = new int[WorkStageType.values().length];
        // Each entry sits in its own try so a missing constant leaves 0 rather than stopping
        // initialization.
        try {
            map[WorkStageType.FIRST.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            map[WorkStageType.SECOND.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            map[WorkStageType.THIRD.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$crashreport$WorkStageType = map;
    }
}
