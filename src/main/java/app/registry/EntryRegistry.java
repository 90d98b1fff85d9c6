/*
 * Looks up an SdkErrorDescriptor by integer code in a shared static map and, when the code has no
 * entry, builds a fallback descriptor from that code, the DEFAULT category and three strings
 * decrypted at call time with the shared StringFogImpl. Nothing in this class writes to the map,
 * so other code must fill it before lookups can hit.
 */
package app.registry;

import app.crypto2.StringDecryptor;
import com.github.megatronking.stringfog.xor.StringFogImpl;

import java.util.LinkedHashMap;

public final class EntryRegistry {
    /**
     * Public and mutable, and LinkedHashMap is unsynchronized, so filling it while other threads
     * call getItem needs outside coordination; iteration follows insertion order.
     */
    public static final LinkedHashMap<Integer, SdkErrorDescriptor> cache = new LinkedHashMap<>();

    /**
     * Every member is static, so callers can use getItem without this instance.
     */
    public static final EntryRegistry INSTANCE = new EntryRegistry();

    private EntryRegistry() {
    }

    // Keys missing from the map get a fresh descriptor built from obfuscated strings; it is not stored.
    public static SdkErrorDescriptor getItem(int intKey) {
        // The map is keyed by Integer, so a call with 404 only hits an entry stored under Integer
        // 404.
        Integer key = Integer.valueOf(intKey);
        // A null result comes back both for a missing key and for a key mapped to null, and both
        // lead to the fallback.
        SdkErrorDescriptor item = (SdkErrorDescriptor) cache.get(key);
        if (item != null) {
            return item;
        }

        // The strings are decrypted again on every miss, so two misses for the same code return
        // two separate objects with equal content.
        StringFogImpl fog = StringDecryptor.IMPL;
        String firstValue = fog.decrypt(
                new byte[]{(byte) 180, (byte) 5, (byte) 235, (byte) 188, (byte) 198, (byte) 97, (byte) 204,
                        (byte) 92, (byte) 164, (byte) 25, (byte) 242, (byte) 189, (byte) 219},
                new byte[]{(byte) 225, (byte) 75, (byte) 160, (byte) 242, (byte) 137, (byte) 54, (byte) 130, (byte) 3}
        );
        // A fallback always gets this category, whatever key was asked for.
        SdkErrorCategory baseCategory = SdkErrorCategory.DEFAULT;

        String secondValue = fog.decrypt(
                new byte[]{(byte) 232, (byte) 87, (byte) 40, (byte) 119, (byte) 176, (byte) 216,
                        (byte) 156, (byte) 7, (byte) 151, (byte) 35, (byte) 45, (byte) 63, (byte) 192, (byte) 193,
                        (byte) 249, (byte) 118, (byte) 179, (byte) 88, (byte) 103, (byte) 25, (byte) 162, (byte) 148,
                        (byte) 225, (byte) 10, (byte) 230, (byte) 100, (byte) 45, (byte) 118, (byte) 179, (byte) 215,
                        (byte) 157, (byte) 16, (byte) 179, (byte) 45, (byte) 26, (byte) 48, (byte) 202, (byte) 205,
                        (byte) 241, (byte) 118, (byte) 134, (byte) 123, (byte) 100, (byte) 11, (byte) 155, (byte) 152,
                        (byte) 240, (byte) 36, (byte) 234, (byte) 118, (byte) 17, (byte) 119, (byte) 181, (byte) 249,
                        (byte) 156, (byte) 7, (byte) 151, (byte) 35, (byte) 45, (byte) 63, (byte) 200, (byte) 221,
                        (byte) 244, (byte) 112, (byte) 142, (byte) 73},
                new byte[]{(byte) 14, (byte) 203, (byte) 130, (byte) 144, (byte) 47, (byte) 125, (byte) 117, (byte) 147}
        );
        // Arguments go in the order code, first string, category, second string, third string, and
        // the caller's own code is kept, so a fallback for 404 still reports 404.
        item = new SdkErrorDescriptor(intKey, firstValue, baseCategory, secondValue, fog.decrypt(
                new byte[]{(byte) 254, (byte) 184, (byte) 244, (byte) 127, (byte) 168, (byte) 154,
                        (byte) 89, (byte) 123, (byte) 200, (byte) 184, (byte) 244, (byte) 111, (byte) 180, (byte) 131,
                        (byte) 88, (byte) 102, (byte) 159, (byte) 185, (byte) 183, (byte) 105, (byte) 179, (byte) 131,
                        (byte) 69, (byte) 113, (byte) 219, (byte) 246, (byte) 181, (byte) 100, (byte) 162, (byte) 209,
                        (byte) 84, (byte) 123, (byte) 202, (byte) 186, (byte) 176, (byte) 42, (byte) 168, (byte) 158,
                        (byte) 67, (byte) 52, (byte) 221, (byte) 179, (byte) 244, (byte) 103, (byte) 167, (byte) 129,
                        (byte) 71, (byte) 113, (byte) 219, (byte) 246, (byte) 160, (byte) 101, (byte) 230, (byte) 144,
                        (byte) 23, (byte) 121, (byte) 208, (byte) 164, (byte) 177, (byte) 42, (byte) 181, (byte) 129,
                        (byte) 82, (byte) 119, (byte) 214, (byte) 176, (byte) 189, (byte) 105, (byte) 230, (byte) 162,
                        (byte) 115, (byte) 95, (byte) 159, (byte) 179, (byte) 166, (byte) 120, (byte) 169, (byte) 131,
                        (byte) 23, (byte) 119, (byte) 208, (byte) 178, (byte) 177, (byte) 36},
                new byte[]{(byte) 191, (byte) 214, (byte) 212, (byte) 10, (byte) 198, (byte) 241, (byte) 55, (byte) 20}
        ));
        // Both paths end in a non-null descriptor, so callers need no null check.
        return item;
    }
}
