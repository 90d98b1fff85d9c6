/*
 * Mixes a boolean into a running hash by adding Boolean.hashCode(isActive) to result, then
 * multiplying by prime.
 */
package app.hash;

/** 哈希辅助工具，合并哈希值。 */
public abstract class HashUtil2 {

    /** 合并哈希值。 */
    public static int combineHash(int result, int prime, boolean isActive) {
        int hashCode = Boolean.hashCode(isActive);
        return ((result + hashCode) * prime);
    }
}
