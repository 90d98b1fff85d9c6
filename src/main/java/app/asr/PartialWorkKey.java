/*
 * Immutable key of three ints: scopeGeneration, utteranceId and sentenceId. equals compares all
 * three fields, and hashCode mixes the same three, so two keys with equal fields hash alike.
 */
package app.asr;

import app.hash.HashCombiner;

/** 离线部分工作项的键值。 */
public final class PartialWorkKey {
    public final int scopeGeneration;
    public final int utteranceId;
    public final int sentenceId;

    /** 离线部分工作项的键值。 */
    public PartialWorkKey(int scopeGeneration, int utteranceId, int sentenceId) {
        this.scopeGeneration = scopeGeneration;
        this.utteranceId = utteranceId;
        this.sentenceId = sentenceId;
    }

    @Override
    public final String toString() {
        // Prints a label that differs from the class name, for example
        // TmkOfflinePartialWorkKey(scopeGeneration=1, utteranceId=2, sentenceId=3).
        return "TmkOfflinePartialWorkKey(scopeGeneration="
                + this.scopeGeneration
                + ", utteranceId="
                + this.utteranceId
                + ", sentenceId="
                + this.sentenceId
                + ")";
    }

    @Override
    public final int hashCode() {
        // Integer.hashCode returns the int unchanged, so scopeGeneration 2 starts the hash at 62
        // before HashCombiner folds in utteranceId.
        int combined = Integer.hashCode(scopeGeneration) * 31;
        combined = HashCombiner.combineHash(utteranceId, combined, 31);
        // sentenceId is added last with no multiplier. Equal keys pass identical inputs to every
        // step, which keeps hashCode consistent with equals.
        combined = Integer.hashCode(sentenceId) + combined;
        return combined;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false.
        if (!(other instanceof PartialWorkKey)) {
            return false;
        }
        PartialWorkKey partialWorkKey = (PartialWorkKey) other;
        if (scopeGeneration != partialWorkKey.scopeGeneration) {
            return false;
        }
        if (utteranceId != partialWorkKey.utteranceId) {
            return false;
        }
        if (sentenceId != partialWorkKey.sentenceId) {
            return false;
        }
        return true;
    }
}
