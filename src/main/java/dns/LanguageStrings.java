/*
 * Maps translation modes and scenarios to display strings, and holds 21 fixed string constants.
 * Every string is produced at run time by passing two byte arrays, a data array of varying length
 * and an 8-byte key, to decrypt on the shared StringDecryptor.stringFog object. The 21 constants
 * are decrypted once, in a fixed order, by the static initializer when the class is first used.
 * The two label methods decrypt their result again on every call. Each label method picks a branch
 * through a WhenMappings switch table, gives null its own branch, and throws when a value has no
 * branch.
 */
package dns;

import app.crypto2.StringDecryptor;
import co.rendania.translation.enums.Scenario;
import co.rendania.translation.enums.TranslationMode;

import kotlin.NoWhenBranchMatchedException;

/**
 * Every useful member is static, so callers never need the single instance; the private
 * constructor keeps INSTANCE the only object of this type.
 */
public final class LanguageStrings {
    /**
     * Created during class initialization, before the static block below runs, because static
     * initializers execute in textual order.
     */
    public static final LanguageStrings INSTANCE = new LanguageStrings();

    /**
     * Each of these 21 final fields is assigned exactly once in the static block, so reading any
     * one of them, or calling either label method, first decrypts all 21. If decrypt throws an
     * unchecked exception there, class initialization fails with ExceptionInInitializerError, and
     * later uses of the class fail with NoClassDefFoundError.
     */
    public static final String decodedString01;

    public static final String decodedString02;

    public static final String decodedString03;

    public static final String decodedString04;

    public static final String decodedString05;

    public static final String decodedString06;

    public static final String decodedString07;

    public static final String decodedString08;

    /**
     * The field number only gives the order of assignment in the static block; it says nothing
     * about content, so a field must be matched to its use by name, not by position.
     */
    public static final String decodedString09;

    public static final String decodedString10;

    public static final String decodedString11;

    public static final String decodedString12;

    public static final String decodedString13;

    public static final String decodedString14;

    public static final String decodedString15;

    public static final String decodedString16;

    public static final String decodedString17;

    public static final String decodedString18;

    public static final String decodedString19;

    /**
     * The last constant assigned, at the end of the static block; a new constant needs both a
     * declaration here and a single assignment there, or the final-field rules stop compilation.
     */
    public static final String decodedString20;

    public static final String decodedString21;

    /** Auth state labels, event names and channel-creation steps; each is "". */
    public static final String AUTH_SUCCESS = "";
    public static final String AUTH_FAILURE = "";
    public static final String LOGIN_EVENT = "";
    public static final String SESSION_EVENT = "";
    public static final String DEVICE_INFO_EVENT = "";
    public static final String CREATE_CHANNEL_SUCCESS = "";
    public static final String CREATE_CHANNEL_ERROR = "";

    /**
     * No state is set here; the class keeps nothing per instance.
     */
    private LanguageStrings() {
    }

    /**
     * Returns a label for the given mode by choosing one of five fixed byte-array pairs and
     * decrypting it. A null mode gets its own label instead of a NullPointerException. Any mode
     * whose table entry is not 1 to 4 throws NoWhenBranchMatchedException. The string is decrypted
     * afresh on each call and never cached, so frequent callers pay for the arrays and the
     * decryption every time.
     */
    public static String modeLabel(TranslationMode mode) {
        // The null check must come before mode.ordinal(), since calling ordinal on null would
        // throw. A non-null mode is turned into a case number by indexing the WhenMappings table
        // with its ordinal, so the case labels below are table values, not ordinals. For example,
        // the constant at ordinal 0 reaches case 1 only if the table holds 1 at index 0.
        switch (mode == null ? -1 : app.crypto2.TranslationModeSwitchMap.$SwitchMap$co$rendania$translation$enums$TranslationMode[mode.ordinal()]) {
            // Null branch: -1 never comes out of the table lookup in this method, so only a null
            // mode reaches this case.
            case -1: {
                // The data array is 7 bytes here while its key is 8; across this file the key is
                // always 8 bytes and the data length varies from 2 to 22, so data and key lengths
                // need not match.
                byte[] encrypted = new byte[7];
                encrypted[0] = 49;
                encrypted[1] = -91;
                encrypted[2] = 0;
                encrypted[3] = -106;
                encrypted[4] = 22;
                encrypted[5] = -23;
                encrypted[6] = 70;
                byte[] key = new byte[8];
                key[0] = 68;
                key[1] = -53;
                key[2] = 107;
                key[3] = -8;
                key[4] = 121;
                key[5] = -98;
                key[6] = 40;
                key[7] = -104;
                // The arrays are local and rebuilt on each call, so nothing is shared between
                // callers or threads apart from the stringFog object itself.
                return StringDecryptor.stringFog.decrypt(encrypted, key);
            }
            // Reached only when the WhenMappings entry for the mode's ordinal is 1.
            case 1: {
                byte[] encrypted = new byte[7];
                encrypted[0] = -105;
                encrypted[1] = 25;
                encrypted[2] = 24;
                encrypted[3] = 23;
                encrypted[4] = 115;
                encrypted[5] = 22;
                encrypted[6] = 33;
                byte[] key = new byte[8];
                key[0] = -8;
                key[1] = 127;
                key[2] = 126;
                key[3] = 123;
                key[4] = 26;
                key[5] = 120;
                key[6] = 68;
                key[7] = 77;
                return StringDecryptor.stringFog.decrypt(encrypted, key);
            }
            // Table value 2; like every branch, it returns directly, so the cases never fall
            // through into one another.
            case 2: {
                byte[] encrypted = new byte[6];
                encrypted[0] = 84;
                encrypted[1] = -86;
                encrypted[2] = -80;
                encrypted[3] = 8;
                encrypted[4] = -96;
                encrypted[5] = -2;
                byte[] key = new byte[8];
                key[0] = 59;
                key[1] = -60;
                key[2] = -36;
                key[3] = 97;
                key[4] = -50;
                key[5] = -101;
                key[6] = 108;
                key[7] = -87;
                return StringDecryptor.stringFog.decrypt(encrypted, key);
            }
            // Table value 3; its data array is only 4 bytes, shorter than the 8-byte key it is
            // paired with.
            case 3: {
                byte[] encrypted = new byte[4];
                encrypted[0] = 39;
                encrypted[1] = 48;
                encrypted[2] = 83;
                encrypted[3] = -121;
                byte[] key = new byte[8];
                key[0] = 70;
                key[1] = 69;
                key[2] = 39;
                key[3] = -24;
                key[4] = -62;
                key[5] = -127;
                key[6] = 19;
                key[7] = -54;
                return StringDecryptor.stringFog.decrypt(encrypted, key);
            }
            // Table value 4, the highest case handled here; a mode mapped to any other value skips
            // every case.
            case 4: {
                byte[] encrypted = new byte[3];
                encrypted[0] = 101;
                encrypted[1] = 73;
                encrypted[2] = 44;
                byte[] key = new byte[8];
                key[0] = 8;
                key[1] = 32;
                key[2] = 84;
                key[3] = 29;
                key[4] = 124;
                key[5] = 97;
                key[6] = -98;
                key[7] = -93;
                return StringDecryptor.stringFog.decrypt(encrypted, key);
            }
        }
        // Reached when the table lookup gives a value with no case, for example 0 or 5. The method
        // never returns null; it either returns a decrypted label or throws.
        throw new NoWhenBranchMatchedException();
    }

    /**
     * Same scheme as modeLabel, but it switches on Scenario through its own WhenMappings table. A
     * null scenario gets a fixed label, table values 1 to 4 each get their own byte-array pair,
     * and anything else throws NoWhenBranchMatchedException. Nothing is cached, so every call
     * decrypts again.
     */
    public static String scenarioLabel(Scenario scenario) {
        // Null is tested first, so scenario.ordinal() only runs on a non-null value. The ordinal
        // is an index into the Scenario switch table, so a Scenario constant added or reordered is
        // only labelled here if the table has a matching entry.
        switch (scenario == null ? -1 : app.translation.channel.ScenarioSwitchMap.$SwitchMap$co$rendania$translation$enums$Scenario[scenario.ordinal()]) {
            // Only a null scenario lands here. The bytes differ from the null branch of modeLabel,
            // so the two methods do not share a null label by construction.
            case -1: {
                byte[] encrypted = new byte[7];
                encrypted[0] = -124;
                encrypted[1] = -71;
                encrypted[2] = -58;
                encrypted[3] = -35;
                encrypted[4] = 84;
                encrypted[5] = -23;
                encrypted[6] = 102;
                byte[] key = new byte[8];
                key[0] = -15;
                key[1] = -41;
                key[2] = -83;
                key[3] = -77;
                key[4] = 59;
                key[5] = -98;
                key[6] = 8;
                key[7] = 44;
                return StringDecryptor.stringFog.decrypt(encrypted, key);
            }
            // Table value 1, with a 12-byte data array and the usual 8-byte key; the key bytes
            // here differ from every other branch.
            case 1: {
                byte[] encrypted = new byte[12];
                encrypted[0] = 48;
                encrypted[1] = 30;
                encrypted[2] = -72;
                encrypted[3] = -65;
                encrypted[4] = 64;
                encrypted[5] = -8;
                encrypted[6] = 90;
                encrypted[7] = 114;
                encrypted[8] = 52;
                encrypted[9] = 5;
                encrypted[10] = -78;
                encrypted[11] = -94;
                byte[] key = new byte[8];
                key[0] = 64;
                key[1] = 108;
                key[2] = -35;
                key[3] = -52;
                key[4] = 37;
                key[5] = -106;
                key[6] = 46;
                key[7] = 19;
                return StringDecryptor.stringFog.decrypt(encrypted, key);
            }
            // Table value 2; each branch builds its own key array, so changing one key affects
            // only that branch.
            case 2: {
                byte[] encrypted = new byte[6];
                encrypted[0] = 4;
                encrypted[1] = -1;
                encrypted[2] = -72;
                encrypted[3] = -74;
                encrypted[4] = 22;
                encrypted[5] = 119;
                byte[] key = new byte[8];
                key[0] = 104;
                key[1] = -106;
                key[2] = -53;
                key[3] = -62;
                key[4] = 115;
                key[5] = 25;
                key[6] = 41;
                key[7] = 40;
                return StringDecryptor.stringFog.decrypt(encrypted, key);
            }
            // Table value 3, paired with a 10-byte data array.
            case 3: {
                byte[] encrypted = new byte[10];
                encrypted[0] = -60;
                encrypted[1] = -6;
                encrypted[2] = 125;
                encrypted[3] = 9;
                encrypted[4] = 36;
                encrypted[5] = -87;
                encrypted[6] = 89;
                encrypted[7] = -82;
                encrypted[8] = -59;
                encrypted[9] = -15;
                byte[] key = new byte[8];
                key[0] = -85;
                key[1] = -108;
                key[2] = 24;
                key[3] = 86;
                key[4] = 80;
                key[5] = -58;
                key[6] = 6;
                key[7] = -63;
                return StringDecryptor.stringFog.decrypt(encrypted, key);
            }
            // Table value 4, the last handled case, also with a 10-byte data array; equal lengths
            // do not mean equal results, because the bytes differ.
            case 4: {
                byte[] encrypted = new byte[10];
                encrypted[0] = -40;
                encrypted[1] = 60;
                encrypted[2] = -59;
                encrypted[3] = -19;
                encrypted[4] = 111;
                encrypted[5] = 126;
                encrypted[6] = -70;
                encrypted[7] = 54;
                encrypted[8] = -43;
                encrypted[9] = 39;
                byte[] key = new byte[8];
                key[0] = -76;
                key[1] = 85;
                key[2] = -74;
                key[3] = -103;
                key[4] = 10;
                key[5] = 16;
                key[6] = -27;
                key[7] = 80;
                return StringDecryptor.stringFog.decrypt(encrypted, key);
            }
        }
        // Thrown for a non-null scenario whose table value is outside 1 to 4, so callers that take
        // in new Scenario values should expect this exception rather than a default label.
        throw new NoWhenBranchMatchedException();
    }

    static {
        // Runs once, when the class is first initialized, and assigns the 21 fields strictly in
        // order from decodedString01 to decodedString21. Each assignment builds a data array and
        // an 8-byte key, then stores the decrypted result. A decrypt failure partway through
        // leaves the class unusable, not partly initialized.
        byte[] encrypted01 = new byte[8];
        encrypted01[0] = 41;
        encrypted01[1] = -89;
        encrypted01[2] = 13;
        encrypted01[3] = 80;
        encrypted01[4] = -74;
        encrypted01[5] = -8;
        encrypted01[6] = -126;
        encrypted01[7] = -9;
        byte[] key01 = new byte[8];
        key01[0] = 90;
        key01[1] = -61;
        key01[2] = 102;
        key01[3] = 126;
        key01[4] = -33;
        key01[5] = -106;
        key01[6] = -21;
        key01[7] = -125;
        // The first decrypt in the block; everything below depends on it returning normally.
        decodedString01 = StringDecryptor.stringFog.decrypt(encrypted01, key01);
        // 20 data bytes, decrypted with the 8-byte key that follows.
        byte[] encrypted02 = new byte[20];
        encrypted02[0] = -75;
        encrypted02[1] = -47;
        encrypted02[2] = 126;
        encrypted02[3] = 85;
        encrypted02[4] = -111;
        encrypted02[5] = 16;
        encrypted02[6] = 69;
        encrypted02[7] = -85;
        encrypted02[8] = -67;
        encrypted02[9] = -62;
        encrypted02[10] = 115;
        encrypted02[11] = 19;
        encrypted02[12] = -36;
        encrypted02[13] = 9;
        encrypted02[14] = 77;
        encrypted02[15] = -87;
        encrypted02[16] = -72;
        encrypted02[17] = -63;
        encrypted02[18] = 126;
        encrypted02[19] = 88;
        byte[] key02 = new byte[8];
        key02[0] = -44;
        key02[1] = -92;
        key02[2] = 10;
        key02[3] = 61;
        key02[4] = -65;
        key02[5] = 102;
        key02[6] = 32;
        key02[7] = -39;
        // Data and key are passed in the same order, data first and key second, as in every other
        // decrypt call in this file; swapping them would decrypt different input.
        decodedString02 = StringDecryptor.stringFog.decrypt(encrypted02, key02);
        byte[] encrypted03 = new byte[13];
        encrypted03[0] = -65;
        encrypted03[1] = -24;
        encrypted03[2] = 109;
        encrypted03[3] = 76;
        encrypted03[4] = -92;
        encrypted03[5] = -110;
        encrypted03[6] = -23;
        encrypted03[7] = 66;
        encrypted03[8] = -82;
        encrypted03[9] = -14;
        encrypted03[10] = 119;
        encrypted03[11] = 87;
        encrypted03[12] = -17;
        byte[] key03 = new byte[8];
        key03[0] = -34;
        key03[1] = -99;
        key03[2] = 25;
        key03[3] = 36;
        key03[4] = -118;
        key03[5] = -32;
        key03[6] = -116;
        key03[7] = 49;
        decodedString03 = StringDecryptor.stringFog.decrypt(encrypted03, key03);
        byte[] encrypted04 = new byte[12];
        encrypted04[0] = -103;
        encrypted04[1] = -121;
        encrypted04[2] = 91;
        encrypted04[3] = -13;
        encrypted04[4] = -10;
        encrypted04[5] = 109;
        encrypted04[6] = 27;
        encrypted04[7] = -62;
        encrypted04[8] = -105;
        encrypted04[9] = -108;
        encrypted04[10] = 73;
        encrypted04[11] = -9;
        byte[] key04 = new byte[8];
        key04[0] = -10;
        key04[1] = -31;
        key04[2] = 61;
        key04[3] = -97;
        key04[4] = -97;
        key04[5] = 3;
        key04[6] = 126;
        key04[7] = -20;
        decodedString04 = StringDecryptor.stringFog.decrypt(encrypted04, key04);
        // 17 data bytes; lengths differ from field to field, so no fixed size can be assumed for
        // the constants' inputs.
        byte[] encrypted05 = new byte[17];
        encrypted05[0] = 32;
        encrypted05[1] = -120;
        encrypted05[2] = -50;
        encrypted05[3] = -5;
        encrypted05[4] = 88;
        encrypted05[5] = 107;
        encrypted05[6] = -14;
        encrypted05[7] = 18;
        encrypted05[8] = 51;
        encrypted05[9] = -109;
        encrypted05[10] = -60;
        encrypted05[11] = -72;
        encrypted05[12] = 5;
        encrypted05[13] = 124;
        encrypted05[14] = -31;
        encrypted05[15] = 5;
        encrypted05[16] = 38;
        byte[] key05 = new byte[8];
        key05[0] = 82;
        key05[1] = -25;
        key05[2] = -95;
        key05[3] = -106;
        key05[4] = 118;
        key05[5] = 8;
        key05[6] = -128;
        key05[7] = 119;
        decodedString05 = StringDecryptor.stringFog.decrypt(encrypted05, key05);
        // 20 data bytes again, like decodedString02, but with different bytes and a different key.
        byte[] encrypted06 = new byte[20];
        encrypted06[0] = 22;
        encrypted06[1] = 106;
        encrypted06[2] = -59;
        encrypted06[3] = -96;
        encrypted06[4] = 85;
        encrypted06[5] = 37;
        encrypted06[6] = 87;
        encrypted06[7] = 90;
        encrypted06[8] = 5;
        encrypted06[9] = 113;
        encrypted06[10] = -49;
        encrypted06[11] = -29;
        encrypted06[12] = 24;
        encrypted06[13] = 41;
        encrypted06[14] = 72;
        encrypted06[15] = 79;
        encrypted06[16] = 8;
        encrypted06[17] = 96;
        encrypted06[18] = -34;
        encrypted06[19] = -88;
        byte[] key06 = new byte[8];
        key06[0] = 100;
        key06[1] = 5;
        key06[2] = -86;
        key06[3] = -51;
        key06[4] = 123;
        key06[5] = 70;
        key06[6] = 37;
        key06[7] = 63;
        decodedString06 = StringDecryptor.stringFog.decrypt(encrypted06, key06);
        byte[] encrypted07 = new byte[18];
        encrypted07[0] = 82;
        encrypted07[1] = 79;
        encrypted07[2] = 95;
        encrypted07[3] = 110;
        encrypted07[4] = 38;
        encrypted07[5] = -29;
        encrypted07[6] = 99;
        encrypted07[7] = -3;
        encrypted07[8] = 91;
        encrypted07[9] = 72;
        encrypted07[10] = 87;
        encrypted07[11] = 110;
        encrypted07[12] = 102;
        encrypted07[13] = -11;
        encrypted07[14] = 123;
        encrypted07[15] = -78;
        encrypted07[16] = 67;
        encrypted07[17] = 83;
        byte[] key07 = new byte[8];
        key07[0] = 49;
        key07[1] = 39;
        key07[2] = 62;
        key07[3] = 0;
        key07[4] = 72;
        key07[5] = -122;
        key07[6] = 15;
        key07[7] = -45;
        decodedString07 = StringDecryptor.stringFog.decrypt(encrypted07, key07);
        // 21 data bytes, one of the longest inputs in the block.
        byte[] encrypted08 = new byte[21];
        encrypted08[0] = 35;
        encrypted08[1] = 82;
        encrypted08[2] = 36;
        encrypted08[3] = 47;
        encrypted08[4] = -116;
        encrypted08[5] = 22;
        encrypted08[6] = -121;
        encrypted08[7] = -46;
        encrypted08[8] = 42;
        encrypted08[9] = 85;
        encrypted08[10] = 44;
        encrypted08[11] = 47;
        encrypted08[12] = -52;
        encrypted08[13] = 16;
        encrypted08[14] = -124;
        encrypted08[15] = -111;
        encrypted08[16] = 48;
        encrypted08[17] = 86;
        encrypted08[18] = 32;
        encrypted08[19] = 53;
        encrypted08[20] = -121;
        byte[] key08 = new byte[8];
        key08[0] = 64;
        key08[1] = 58;
        key08[2] = 69;
        key08[3] = 65;
        key08[4] = -30;
        key08[5] = 115;
        key08[6] = -21;
        key08[7] = -4;
        decodedString08 = StringDecryptor.stringFog.decrypt(encrypted08, key08);
        // 22 bytes, the longest data array in this file.
        byte[] encrypted09 = new byte[22];
        encrypted09[0] = 105;
        encrypted09[1] = 114;
        encrypted09[2] = 85;
        encrypted09[3] = -32;
        encrypted09[4] = -47;
        encrypted09[5] = -91;
        encrypted09[6] = 114;
        encrypted09[7] = -10;
        encrypted09[8] = 107;
        encrypted09[9] = 123;
        encrypted09[10] = 87;
        encrypted09[11] = -23;
        encrypted09[12] = -44;
        encrypted09[13] = -27;
        encrypted09[14] = 115;
        encrypted09[15] = -73;
        encrypted09[16] = 113;
        encrypted09[17] = 122;
        encrypted09[18] = 95;
        encrypted09[19] = -29;
        encrypted09[20] = -39;
        encrypted09[21] = -81;
        byte[] key09 = new byte[8];
        key09[0] = 6;
        key09[1] = 20;
        key09[2] = 51;
        key09[3] = -116;
        key09[4] = -72;
        key09[5] = -53;
        key09[6] = 23;
        key09[7] = -40;
        decodedString09 = StringDecryptor.stringFog.decrypt(encrypted09, key09);
        byte[] encrypted10 = new byte[10];
        encrypted10[0] = -103;
        encrypted10[1] = 93;
        encrypted10[2] = -104;
        encrypted10[3] = -5;
        encrypted10[4] = 35;
        encrypted10[5] = -37;
        encrypted10[6] = 88;
        encrypted10[7] = -49;
        encrypted10[8] = -108;
        encrypted10[9] = 90;
        byte[] key10 = new byte[8];
        key10[0] = -8;
        key10[1] = 46;
        key10[2] = -22;
        key10[3] = -43;
        key10[4] = 81;
        key10[5] = -66;
        key10[6] = 43;
        key10[7] = -70;
        decodedString10 = StringDecryptor.stringFog.decrypt(encrypted10, key10);
        byte[] encrypted11 = new byte[9];
        encrypted11[0] = -46;
        encrypted11[1] = 34;
        encrypted11[2] = -38;
        encrypted11[3] = 29;
        encrypted11[4] = -11;
        encrypted11[5] = -4;
        encrypted11[6] = 0;
        encrypted11[7] = -102;
        encrypted11[8] = -53;
        byte[] key11 = new byte[8];
        key11[0] = -65;
        key11[1] = 86;
        key11[2] = -12;
        key11[3] = 111;
        key11[4] = -112;
        key11[5] = -113;
        key11[6] = 117;
        key11[7] = -10;
        decodedString11 = StringDecryptor.stringFog.decrypt(encrypted11, key11);
        byte[] encrypted12 = new byte[18];
        encrypted12[0] = 3;
        encrypted12[1] = 40;
        encrypted12[2] = 78;
        encrypted12[3] = 35;
        encrypted12[4] = 83;
        encrypted12[5] = 5;
        encrypted12[6] = 45;
        encrypted12[7] = 104;
        encrypted12[8] = 14;
        encrypted12[9] = 34;
        encrypted12[10] = 1;
        encrypted12[11] = 48;
        encrypted12[12] = 84;
        encrypted12[13] = 7;
        encrypted12[14] = 59;
        encrypted12[15] = 115;
        encrypted12[16] = 18;
        encrypted12[17] = 53;
        byte[] key12 = new byte[8];
        key12[0] = 103;
        key12[1] = 65;
        key12[2] = 47;
        key12[3] = 68;
        key12[4] = 61;
        key12[5] = 106;
        key12[6] = 94;
        key12[7] = 28;
        // Like all the others, this field is final, so it cannot be reassigned after
        // initialization; changing its value means changing these arrays.
        decodedString12 = StringDecryptor.stringFog.decrypt(encrypted12, key12);
        byte[] encrypted13 = new byte[11];
        encrypted13[0] = 54;
        encrypted13[1] = 48;
        encrypted13[2] = -70;
        encrypted13[3] = -100;
        encrypted13[4] = -31;
        encrypted13[5] = 38;
        encrypted13[6] = -34;
        encrypted13[7] = -99;
        encrypted13[8] = 58;
        encrypted13[9] = 45;
        encrypted13[10] = -78;
        byte[] key13 = new byte[8];
        key13[0] = 85;
        key13[1] = 66;
        key13[2] = -33;
        key13[3] = -3;
        key13[4] = -107;
        key13[5] = 67;
        key13[6] = -127;
        key13[7] = -17;
        decodedString13 = StringDecryptor.stringFog.decrypt(encrypted13, key13);
        byte[] encrypted14 = new byte[12];
        encrypted14[0] = 83;
        encrypted14[1] = 76;
        encrypted14[2] = 93;
        encrypted14[3] = -35;
        encrypted14[4] = 61;
        encrypted14[5] = 12;
        encrypted14[6] = 36;
        encrypted14[7] = -58;
        encrypted14[8] = 87;
        encrypted14[9] = 77;
        encrypted14[10] = 81;
        encrypted14[11] = -33;
        byte[] key14 = new byte[8];
        key14[0] = 57;
        key14[1] = 35;
        key14[2] = 52;
        key14[3] = -77;
        key14[4] = 98;
        key14[5] = 111;
        key14[6] = 76;
        key14[7] = -89;
        decodedString14 = StringDecryptor.stringFog.decrypt(encrypted14, key14);
        // 5 data bytes against the usual 8-byte key.
        byte[] encrypted15 = new byte[5];
        encrypted15[0] = -75;
        encrypted15[1] = 108;
        encrypted15[2] = -121;
        encrypted15[3] = 94;
        encrypted15[4] = 117;
        byte[] key15 = new byte[8];
        key15[0] = -58;
        key15[1] = 24;
        key15[2] = -26;
        key15[3] = 44;
        key15[4] = 1;
        key15[5] = 73;
        key15[6] = -85;
        key15[7] = -34;
        decodedString15 = StringDecryptor.stringFog.decrypt(encrypted15, key15);
        byte[] encrypted16 = new byte[7];
        encrypted16[0] = -77;
        encrypted16[1] = 22;
        encrypted16[2] = -46;
        encrypted16[3] = 94;
        encrypted16[4] = -30;
        encrypted16[5] = -23;
        encrypted16[6] = -73;
        byte[] key16 = new byte[8];
        key16[0] = -64;
        key16[1] = 99;
        key16[2] = -79;
        key16[3] = 61;
        key16[4] = -121;
        key16[5] = -102;
        key16[6] = -60;
        key16[7] = -76;
        decodedString16 = StringDecryptor.stringFog.decrypt(encrypted16, key16);
        byte[] encrypted17 = new byte[7];
        encrypted17[0] = -33;
        encrypted17[1] = -90;
        encrypted17[2] = 46;
        encrypted17[3] = -71;
        encrypted17[4] = -127;
        encrypted17[5] = -1;
        encrypted17[6] = -17;
        byte[] key17 = new byte[8];
        key17[0] = -71;
        key17[1] = -57;
        key17[2] = 71;
        key17[3] = -43;
        key17[4] = -12;
        key17[5] = -115;
        key17[6] = -118;
        key17[7] = 26;
        decodedString17 = StringDecryptor.stringFog.decrypt(encrypted17, key17);
        // 3 data bytes, the same length as the table-value-4 branch of modeLabel, though the bytes
        // differ.
        byte[] encrypted18 = new byte[3];
        encrypted18[0] = -100;
        encrypted18[1] = 29;
        encrypted18[2] = 53;
        byte[] key18 = new byte[8];
        key18[0] = -3;
        key18[1] = 110;
        key18[2] = 71;
        key18[3] = -107;
        key18[4] = -100;
        key18[5] = -113;
        key18[6] = 85;
        key18[7] = 14;
        decodedString18 = StringDecryptor.stringFog.decrypt(encrypted18, key18);
        // 2 bytes, the shortest data array in the file, still paired with a full 8-byte key.
        byte[] encrypted19 = new byte[2];
        encrypted19[0] = 116;
        encrypted19[1] = -110;
        byte[] key19 = new byte[8];
        key19[0] = 25;
        key19[1] = -26;
        key19[2] = -121;
        key19[3] = 16;
        key19[4] = -88;
        key19[5] = 111;
        key19[6] = 119;
        key19[7] = -29;
        decodedString19 = StringDecryptor.stringFog.decrypt(encrypted19, key19);
        byte[] encrypted20 = new byte[6];
        encrypted20[0] = 124;
        encrypted20[1] = 49;
        encrypted20[2] = -62;
        encrypted20[3] = 21;
        encrypted20[4] = 78;
        encrypted20[5] = -70;
        byte[] key20 = new byte[8];
        key20[0] = 19;
        key20[1] = 95;
        key20[2] = -82;
        key20[3] = 124;
        key20[4] = 32;
        key20[5] = -33;
        key20[6] = 74;
        key20[7] = 101;
        decodedString20 = StringDecryptor.stringFog.decrypt(encrypted20, key20);
        // The final pair in the block; once this decrypt returns, class initialization is complete
        // and all 21 fields are readable.
        byte[] encrypted21 = new byte[7];
        encrypted21[0] = 125;
        encrypted21[1] = -112;
        encrypted21[2] = -106;
        encrypted21[3] = 115;
        encrypted21[4] = 125;
        encrypted21[5] = 46;
        encrypted21[6] = -74;
        byte[] key21 = new byte[8];
        key21[0] = 18;
        key21[1] = -10;
        key21[2] = -16;
        key21[3] = 31;
        key21[4] = 20;
        key21[5] = 64;
        key21[6] = -45;
        key21[7] = -52;
        decodedString21 = StringDecryptor.stringFog.decrypt(encrypted21, key21);
    }
}
