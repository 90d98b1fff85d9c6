/*
 * Builds a table indexed by TranslationFlow.State ordinal in which SECOND gets branch 1 and THIRD
 * branch 2; every other state reads 0.
 */
package co.rendania.translation;

/** 翻译流程状态到 switch 分支索引的映射。 */
public abstract class TranslationStateSwitchMap {
    public static final int[] $SwitchMap$co$rendania$translation$TranslationFlow$State;

    static {
        int[] map = new int[TranslationFlow.State.values().length];
        // A NoSuchFieldError here is swallowed, leaving that slot 0.
        try {
            map[TranslationFlow.State.SECOND.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            map[TranslationFlow.State.THIRD.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$co$rendania$translation$TranslationFlow$State = map;
    }
}
