/*
 * Mixes an int into a running hash by adding Integer.hashCode(value) to result, then multiplying
 * by prime; the int counterpart of HashUtil2.combineHash.
 */
package app.hash;

public final class HashCombiner {
    private HashCombiner() {
    }

    public static int combineHash(int value, int result, int prime) {
        return (result + Integer.hashCode(value)) * prime;
    }
}
