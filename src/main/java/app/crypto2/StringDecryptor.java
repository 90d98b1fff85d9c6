/*
 * Keeps one shared StringFogImpl, created when the class loads, and forwards each decrypt call's
 * data and key to it.
 */
package app.crypto2;

import com.github.megatronking.stringfog.xor.StringFogImpl;

/** 使用 StringFog 解密字符。 */
public final class StringDecryptor {
    public static final StringFogImpl stringFog;

    /** 解密字符串。 */
    public static String decrypt(byte[] data, byte[] key) {
        return stringFog.decrypt(data, key);
    }

    static {
        stringFog = new StringFogImpl();
    }
}
