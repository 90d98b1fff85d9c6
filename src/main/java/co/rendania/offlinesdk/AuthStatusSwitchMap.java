/*
 * Builds a table indexed by TmkOfflineSdk.AuthStatus ordinal that gives each of eleven
 * authorization outcomes a branch number from 1 to 11, in the order listed. The order runs from
 * SUCCESS through content, decryption, signature, package or device, model key, validity window,
 * support and scope checks to INTERNAL_ERROR and UNKNOWN.
 */
package co.rendania.offlinesdk;

import co.rendania.offline.TmkOfflineSdk;

/** 离线授权状态到 switch 分支索引的映射。 */
public abstract class AuthStatusSwitchMap {
    public static final int[] $SwitchMap$co$rendania$offline$TmkOfflineSdk$AuthStatus;

    static {
        // The array is sized from values(), so any status not listed below reads 0.
        int[] map = new int[TmkOfflineSdk.AuthStatus.values().length];
        try {
            // Each status is assigned in its own try; if a constant is missing at run time, only
            // that slot stays 0 and the others are still set.
            map[TmkOfflineSdk.AuthStatus.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            map[TmkOfflineSdk.AuthStatus.EMPTY_CONTENT.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            map[TmkOfflineSdk.AuthStatus.DECRYPT_OR_PARSE_FAILED.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            map[TmkOfflineSdk.AuthStatus.SIGNATURE_INVALID.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            map[TmkOfflineSdk.AuthStatus.CLIENT_PACKAGE_OR_DEVICE_MISMATCH.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            map[TmkOfflineSdk.AuthStatus.MODEL_KEY_EMPTY.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            map[TmkOfflineSdk.AuthStatus.EXPIRED_OR_NOT_YET_VALID.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            map[TmkOfflineSdk.AuthStatus.UNSUPPORTED.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            map[TmkOfflineSdk.AuthStatus.UNAUTHORIZED_SCOPE_OR_MODEL.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            map[TmkOfflineSdk.AuthStatus.INTERNAL_ERROR.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        // UNKNOWN is the last entry and gets 11.
        try {
            map[TmkOfflineSdk.AuthStatus.UNKNOWN.ordinal()] = 11;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$co$rendania$offline$TmkOfflineSdk$AuthStatus = map;
    }
}
