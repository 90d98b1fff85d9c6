/*
 * Looks up an SdkErrorDescriptor by integer code in a shared static map and, when the code has no
 * entry, builds a fallback descriptor from that code, the DEFAULT category and three strings
 * decrypted at call time with the shared StringFogImpl. The map is filled when the class loads, one
 * entry per ErrorCodes constant.
 */
package app.registry;

import app.crypto2.StringDecryptor;
import co.rendania.translation.TmkTranslationException.ErrorCodes;
import com.github.megatronking.stringfog.xor.StringFogImpl;

import java.util.LinkedHashMap;
import java.util.Locale;

public final class EntryRegistry {
    /**
     * Public and mutable, and LinkedHashMap is unsynchronized, so filling it while other threads
     * call getItem needs outside coordination; iteration follows insertion order.
     */
    public static final LinkedHashMap<Integer, SdkErrorDescriptor> cache = new LinkedHashMap<>();

    // One entry per ErrorCodes constant: its name, the category of the section it stands in, the
    // text of its comment ("" where it has none), and its name in words as the English text.
    // TOKEN_EXPIRED shares 2001111 with SESSION_EXPIRED, whose entry the code keeps.
    static {
        put(ErrorCodes.UNKNOWN_ERROR, "UNKNOWN_ERROR", SdkErrorCategory.DEFAULT, "内部错误");
        put(ErrorCodes.SDK_NOT_INITIALIZED, "SDK_NOT_INITIALIZED", SdkErrorCategory.SDK, "");
        put(ErrorCodes.AUTHENTICATION_FAILED, "AUTHENTICATION_FAILED", SdkErrorCategory.SDK, "");
        put(ErrorCodes.ROOM_CREATION_FAILED, "ROOM_CREATION_FAILED", SdkErrorCategory.SDK, "");
        put(ErrorCodes.CHANNEL_CREATION_FAILED, "CHANNEL_CREATION_FAILED", SdkErrorCategory.SDK, "");
        put(ErrorCodes.ENGINE_NOT_SUPPORTED, "ENGINE_NOT_SUPPORTED", SdkErrorCategory.SDK, "");
        put(ErrorCodes.INVALID_CONFIGURATION, "INVALID_CONFIGURATION", SdkErrorCategory.SDK, "");
        put(ErrorCodes.NETWORK_UNAVAILABLE, "NETWORK_UNAVAILABLE", SdkErrorCategory.SDK, "");
        put(ErrorCodes.AUDIO_PROCESSING_ERROR, "AUDIO_PROCESSING_ERROR", SdkErrorCategory.SDK, "");
        put(ErrorCodes.TTS_SYNTHESIS_ERROR, "TTS_SYNTHESIS_ERROR", SdkErrorCategory.SDK, "");
        put(ErrorCodes.TRANSLATION_ERROR, "TRANSLATION_ERROR", SdkErrorCategory.SDK, "");
        put(ErrorCodes.SESSION_EXPIRED, "SESSION_EXPIRED", SdkErrorCategory.SDK, "");
        put(ErrorCodes.QUOTA_EXCEEDED, "QUOTA_EXCEEDED", SdkErrorCategory.SDK, "");
        put(ErrorCodes.INVALID_LANGUAGE_CODE, "INVALID_LANGUAGE_CODE", SdkErrorCategory.SDK, "");
        put(ErrorCodes.ENGINE_INITIALIZATION_FAILED, "ENGINE_INITIALIZATION_FAILED", SdkErrorCategory.SDK, "");
        put(ErrorCodes.BUFFER_OVERFLOW, "BUFFER_OVERFLOW", SdkErrorCategory.SDK, "");
        put(ErrorCodes.THREAD_INTERRUPTED, "THREAD_INTERRUPTED", SdkErrorCategory.SDK, "");
        put(ErrorCodes.OFFLINE_MODEL_NOT_READY, "OFFLINE_MODEL_NOT_READY", SdkErrorCategory.SDK, "");
        put(ErrorCodes.NETWORK_INVALID_URL, "NETWORK_INVALID_URL", SdkErrorCategory.NETWORK, "网络 URL 无效");
        put(ErrorCodes.NETWORK_TRANSPORT_ERROR, "NETWORK_TRANSPORT_ERROR", SdkErrorCategory.NETWORK, "网络传输层错误");
        put(ErrorCodes.NETWORK_HTTP_STATUS_ERROR, "NETWORK_HTTP_STATUS_ERROR", SdkErrorCategory.NETWORK, "HTTP 状态错误");
        put(ErrorCodes.NETWORK_RESPONSE_DECODING_ERROR, "NETWORK_RESPONSE_DECODING_ERROR", SdkErrorCategory.NETWORK, "响应解码错误");
        put(ErrorCodes.NETWORK_BUSINESS_ERROR, "NETWORK_BUSINESS_ERROR", SdkErrorCategory.NETWORK, "网络业务错误（服务器返回的业务错误）");
        put(ErrorCodes.REQUEST_CANCELLED, "REQUEST_CANCELLED", SdkErrorCategory.NETWORK, "请求取消");
        put(ErrorCodes.INVALID_STATE, "INVALID_STATE", SdkErrorCategory.GENERAL, "状态错误，如在未初始化状态下执行操作");
        put(ErrorCodes.DEPENDENCY_UNAVAILABLE, "DEPENDENCY_UNAVAILABLE", SdkErrorCategory.GENERAL, "依赖模块缺失");
        put(ErrorCodes.RTC_OPERATION_FAILED, "RTC_OPERATION_FAILED", SdkErrorCategory.GENERAL, "RTC 操作失败");
        put(ErrorCodes.MESSAGE_DECODING_FAILED, "MESSAGE_DECODING_FAILED", SdkErrorCategory.GENERAL, "解析错误，如消息解析失败");
        put(ErrorCodes.AUDIO_CHANNEL_CREATION_FAILED, "AUDIO_CHANNEL_CREATION_FAILED", SdkErrorCategory.GENERAL, "创建错误，如创建音频通道失败");
        put(ErrorCodes.TRACK_EVENT_NOT_CONFIGURED, "TRACK_EVENT_NOT_CONFIGURED", SdkErrorCategory.GENERAL, "Track 事件名称未配置");
        put(ErrorCodes.TRACK_EVENT_INVALID_EVENT_NAME, "TRACK_EVENT_INVALID_EVENT_NAME", SdkErrorCategory.GENERAL, "Track 事件名称无效");
        put(ErrorCodes.RTC_BANNED_BY_SERVER, "RTC_BANNED_BY_SERVER", SdkErrorCategory.RTC, "");
        put(ErrorCodes.RTC_JOIN_FAILED, "RTC_JOIN_FAILED", SdkErrorCategory.RTC, "");
        put(ErrorCodes.RTC_REJECTED_BY_SERVER, "RTC_REJECTED_BY_SERVER", SdkErrorCategory.RTC, "");
        put(ErrorCodes.RTC_USER_BANNED, "RTC_USER_BANNED", SdkErrorCategory.RTC, "");
    }

    private static void put(int code, String constantName, SdkErrorCategory category, String chineseDescription) {
        String words = constantName.replace('_', ' ').toLowerCase(Locale.ROOT);
        cache.put(code, new SdkErrorDescriptor(code, constantName, category, chineseDescription,
                Character.toUpperCase(words.charAt(0)) + words.substring(1)));
    }

    /**
     * Every member is static, so callers can use getItem without this instance.
     */
    public static final EntryRegistry INSTANCE = new EntryRegistry();

    private EntryRegistry() {
    }

    // Keys missing from the map get a fresh descriptor built from obfuscated strings; it is not stored.
    public static SdkErrorDescriptor getItem(int code) {
        // The map is keyed by Integer, so a call with 404 only hits an entry stored under Integer
        // 404.
        Integer key = Integer.valueOf(code);
        // A null result comes back both for a missing key and for a key mapped to null, and both
        // lead to the fallback.
        SdkErrorDescriptor item = cache.get(key);
        if (item != null) {
            return item;
        }

        // The strings are decrypted again on every miss, so two misses for the same code return
        // two separate objects with equal content.
        StringFogImpl fog = StringDecryptor.stringFog;
        String constantName = fog.decrypt(
                new byte[]{(byte) 180, (byte) 5, (byte) 235, (byte) 188, (byte) 198, (byte) 97, (byte) 204,
                        (byte) 92, (byte) 164, (byte) 25, (byte) 242, (byte) 189, (byte) 219},
                new byte[]{(byte) 225, (byte) 75, (byte) 160, (byte) 242, (byte) 137, (byte) 54, (byte) 130, (byte) 3}
        );
        // A fallback always gets this category, whatever key was asked for.
        SdkErrorCategory baseCategory = SdkErrorCategory.DEFAULT;

        String chineseDescription = fog.decrypt(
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
        item = new SdkErrorDescriptor(code, constantName, baseCategory, chineseDescription, fog.decrypt(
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
