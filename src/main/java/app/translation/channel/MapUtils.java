/*
 * Adds a trimmed speaker string to a map under a fixed decrypted key, without touching the input
 * map.
 */
package app.translation.channel;

import java.util.LinkedHashMap;
import java.util.Map;

import app.crypto2.StringDecryptor;

import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

/** 内部工具：去除首尾空白后非空时，在键不存在的情况下写入映射副本 */
public abstract class MapUtils {
    public static Map putTrimmedIfAbsent(String speaker, Map map) {
        String trimmed = speaker == null ? null : StringsKt.trim(speaker).toString();
        // A null or whitespace-only speaker returns the input map itself, which may be null.
        if (trimmed == null || trimmed.length() <= 0) return map;
        Map result;
        if (map == null) {
            result = new LinkedHashMap();
        } else {
            // The input is copied, so the caller's map is never modified. A null map starts a new,
            // empty LinkedHashMap.
            result = MapsKt.toMutableMap(map);
        }
        // If the key already has a value, that value is kept. Otherwise the trimmed speaker is
        // stored.
        result.putIfAbsent(StringDecryptor.stringFog.decrypt(
                new byte[]{-117, 27, 29, -23, -102, -82, 20, -105},
                new byte[]{-1, 105, 124, -118, -1, -15, 125, -13}), trimmed);
        return result;
    }
}
