/*
 * Holds seven string constants whose values are computed once, when the class is first
 * initialized, by passing a content byte array and an eight-byte key array to
 * StringDecryptor.stringFog.decrypt. Callers read the fields directly, and nothing else writes
 * them after the static block below has run.
 */
package app.strings;

import app.crypto2.StringDecryptor;

public final class StringConstants {
    /**
     * Each field is assigned exactly once in the static block, in order TOKEN_KEY, then B to G.
     */
    public static final String TOKEN_KEY;
    public static final String ENCODED_STRING_B;
    public static final String ENCODED_STRING_C;
    public static final String ENCODED_STRING_D;
    public static final String ENCODED_STRING_E;
    public static final String ENCODED_STRING_F;
    public static final String ENCODED_STRING_G;

    /**
     * Private, so the class serves only as a holder of static fields.
     */
    private StringConstants() {
    }

    // Each constant is decrypted with StringFog from its content and key bytes.
    static {
        new StringConstants();
        // Contents here are 14 bytes, and 12 or 10 bytes below, while every key is eight bytes.
        byte[] content = new byte[]{(byte)88, (byte)34, (byte)-46, (byte)-105, (byte)-87, (byte)-26, (byte)48, (byte)-87, (byte)69, (byte)35, (byte)-50, (byte)-107, (byte)-94, (byte)-19};
        byte[] key = new byte[]{(byte)75, (byte)90, (byte)-31, (byte)-33, (byte)-111, (byte)-116, (byte)45, (byte)-49};
        // Reading stringFog first initializes StringDecryptor; if decrypt throws, this class fails
        // to initialize and later reads of any of these fields fail too.
        TOKEN_KEY = StringDecryptor.stringFog.decrypt(content, key);
        ENCODED_STRING_B = StringDecryptor.stringFog.decrypt(new byte[]{(byte)36, (byte)18, (byte)127, (byte)40, (byte)119, (byte)-79, (byte)-117, (byte)-78, (byte)51, (byte)31, (byte)116, (byte)92}, new byte[]{(byte)118, (byte)83, (byte)43, (byte)109, (byte)40, (byte)-3, (byte)-50, (byte)-28});
        ENCODED_STRING_C = StringDecryptor.stringFog.decrypt(new byte[]{(byte)-125, (byte)94, (byte)47, (byte)32, (byte)88, (byte)-1, (byte)-94, (byte)-37, (byte)-108, (byte)83, (byte)36, (byte)87}, new byte[]{(byte)-47, (byte)31, (byte)123, (byte)101, (byte)7, (byte)-77, (byte)-25, (byte)-115});
        ENCODED_STRING_D = StringDecryptor.stringFog.decrypt(new byte[]{(byte)31, (byte)120, (byte)-73, (byte)-50, (byte)76, (byte)-49, (byte)3, (byte)-21, (byte)8, (byte)117, (byte)-68, (byte)-72}, new byte[]{(byte)77, (byte)57, (byte)-29, (byte)-117, (byte)19, (byte)-125, (byte)70, (byte)-67});
        ENCODED_STRING_E = StringDecryptor.stringFog.decrypt(new byte[]{(byte)-89, (byte)1, (byte)-22, (byte)127, (byte)-112, (byte)115, (byte)-128, (byte)-128, (byte)-80, (byte)12, (byte)-31, (byte)14}, new byte[]{(byte)-11, (byte)64, (byte)-66, (byte)58, (byte)-49, (byte)63, (byte)-59, (byte)-42});
        ENCODED_STRING_F = StringDecryptor.stringFog.decrypt(new byte[]{(byte)-6, (byte)44, (byte)14, (byte)-49, (byte)25, (byte)111, (byte)-43, (byte)0, (byte)-19, (byte)33, (byte)5, (byte)-65}, new byte[]{(byte)-88, (byte)109, (byte)90, (byte)-118, (byte)70, (byte)35, (byte)-112, (byte)86});
        ENCODED_STRING_G = StringDecryptor.stringFog.decrypt(new byte[]{(byte)106, (byte)117, (byte)0, (byte)29, (byte)-91, (byte)44, (byte)101, (byte)31, (byte)113, (byte)101}, new byte[]{(byte)56, (byte)33, (byte)67, (byte)66, (byte)-28, (byte)124, (byte)53, (byte)64});
    }
}
