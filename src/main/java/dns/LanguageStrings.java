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
                byte[] arrayOfByte1 = new byte[7];
                arrayOfByte1[0] = 49;
                arrayOfByte1[1] = -91;
                arrayOfByte1[2] = 0;
                arrayOfByte1[3] = -106;
                arrayOfByte1[4] = 22;
                arrayOfByte1[5] = -23;
                arrayOfByte1[6] = 70;
                byte[] arrayOfByte = new byte[8];
                arrayOfByte[0] = 68;
                arrayOfByte[1] = -53;
                arrayOfByte[2] = 107;
                arrayOfByte[3] = -8;
                arrayOfByte[4] = 121;
                arrayOfByte[5] = -98;
                arrayOfByte[6] = 40;
                arrayOfByte[7] = -104;
                // The arrays are local and rebuilt on each call, so nothing is shared between
                // callers or threads apart from the stringFog object itself.
                return StringDecryptor.stringFog.decrypt(arrayOfByte1, arrayOfByte);
            }
            // Reached only when the WhenMappings entry for the mode's ordinal is 1.
            case 1: {
                byte[] arrayOfByte2 = new byte[7];
                arrayOfByte2[0] = -105;
                arrayOfByte2[1] = 25;
                arrayOfByte2[2] = 24;
                arrayOfByte2[3] = 23;
                arrayOfByte2[4] = 115;
                arrayOfByte2[5] = 22;
                arrayOfByte2[6] = 33;
                byte[] arrayOfByte = new byte[8];
                arrayOfByte[0] = -8;
                arrayOfByte[1] = 127;
                arrayOfByte[2] = 126;
                arrayOfByte[3] = 123;
                arrayOfByte[4] = 26;
                arrayOfByte[5] = 120;
                arrayOfByte[6] = 68;
                arrayOfByte[7] = 77;
                return StringDecryptor.stringFog.decrypt(arrayOfByte2, arrayOfByte);
            }
            // Table value 2; like every branch, it returns directly, so the cases never fall
            // through into one another.
            case 2: {
                byte[] arrayOfByte3 = new byte[6];
                arrayOfByte3[0] = 84;
                arrayOfByte3[1] = -86;
                arrayOfByte3[2] = -80;
                arrayOfByte3[3] = 8;
                arrayOfByte3[4] = -96;
                arrayOfByte3[5] = -2;
                byte[] arrayOfByte = new byte[8];
                arrayOfByte[0] = 59;
                arrayOfByte[1] = -60;
                arrayOfByte[2] = -36;
                arrayOfByte[3] = 97;
                arrayOfByte[4] = -50;
                arrayOfByte[5] = -101;
                arrayOfByte[6] = 108;
                arrayOfByte[7] = -87;
                return StringDecryptor.stringFog.decrypt(arrayOfByte3, arrayOfByte);
            }
            // Table value 3; its data array is only 4 bytes, shorter than the 8-byte key it is
            // paired with.
            case 3: {
                byte[] arrayOfByte4 = new byte[4];
                arrayOfByte4[0] = 39;
                arrayOfByte4[1] = 48;
                arrayOfByte4[2] = 83;
                arrayOfByte4[3] = -121;
                byte[] arrayOfByte = new byte[8];
                arrayOfByte[0] = 70;
                arrayOfByte[1] = 69;
                arrayOfByte[2] = 39;
                arrayOfByte[3] = -24;
                arrayOfByte[4] = -62;
                arrayOfByte[5] = -127;
                arrayOfByte[6] = 19;
                arrayOfByte[7] = -54;
                return StringDecryptor.stringFog.decrypt(arrayOfByte4, arrayOfByte);
            }
            // Table value 4, the highest case handled here; a mode mapped to any other value skips
            // every case.
            case 4: {
                byte[] arrayOfByte5 = new byte[3];
                arrayOfByte5[0] = 101;
                arrayOfByte5[1] = 73;
                arrayOfByte5[2] = 44;
                byte[] arrayOfByte = new byte[8];
                arrayOfByte[0] = 8;
                arrayOfByte[1] = 32;
                arrayOfByte[2] = 84;
                arrayOfByte[3] = 29;
                arrayOfByte[4] = 124;
                arrayOfByte[5] = 97;
                arrayOfByte[6] = -98;
                arrayOfByte[7] = -93;
                return StringDecryptor.stringFog.decrypt(arrayOfByte5, arrayOfByte);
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
                byte[] arrayOfByte1 = new byte[7];
                arrayOfByte1[0] = -124;
                arrayOfByte1[1] = -71;
                arrayOfByte1[2] = -58;
                arrayOfByte1[3] = -35;
                arrayOfByte1[4] = 84;
                arrayOfByte1[5] = -23;
                arrayOfByte1[6] = 102;
                byte[] arrayOfByte = new byte[8];
                arrayOfByte[0] = -15;
                arrayOfByte[1] = -41;
                arrayOfByte[2] = -83;
                arrayOfByte[3] = -77;
                arrayOfByte[4] = 59;
                arrayOfByte[5] = -98;
                arrayOfByte[6] = 8;
                arrayOfByte[7] = 44;
                return StringDecryptor.stringFog.decrypt(arrayOfByte1, arrayOfByte);
            }
            // Table value 1, with a 12-byte data array and the usual 8-byte key; the key bytes
            // here differ from every other branch.
            case 1: {
                byte[] arrayOfByte2 = new byte[12];
                arrayOfByte2[0] = 48;
                arrayOfByte2[1] = 30;
                arrayOfByte2[2] = -72;
                arrayOfByte2[3] = -65;
                arrayOfByte2[4] = 64;
                arrayOfByte2[5] = -8;
                arrayOfByte2[6] = 90;
                arrayOfByte2[7] = 114;
                arrayOfByte2[8] = 52;
                arrayOfByte2[9] = 5;
                arrayOfByte2[10] = -78;
                arrayOfByte2[11] = -94;
                byte[] arrayOfByte = new byte[8];
                arrayOfByte[0] = 64;
                arrayOfByte[1] = 108;
                arrayOfByte[2] = -35;
                arrayOfByte[3] = -52;
                arrayOfByte[4] = 37;
                arrayOfByte[5] = -106;
                arrayOfByte[6] = 46;
                arrayOfByte[7] = 19;
                return StringDecryptor.stringFog.decrypt(arrayOfByte2, arrayOfByte);
            }
            // Table value 2; each branch builds its own key array, so changing one key affects
            // only that branch.
            case 2: {
                byte[] arrayOfByte3 = new byte[6];
                arrayOfByte3[0] = 4;
                arrayOfByte3[1] = -1;
                arrayOfByte3[2] = -72;
                arrayOfByte3[3] = -74;
                arrayOfByte3[4] = 22;
                arrayOfByte3[5] = 119;
                byte[] arrayOfByte = new byte[8];
                arrayOfByte[0] = 104;
                arrayOfByte[1] = -106;
                arrayOfByte[2] = -53;
                arrayOfByte[3] = -62;
                arrayOfByte[4] = 115;
                arrayOfByte[5] = 25;
                arrayOfByte[6] = 41;
                arrayOfByte[7] = 40;
                return StringDecryptor.stringFog.decrypt(arrayOfByte3, arrayOfByte);
            }
            // Table value 3, paired with a 10-byte data array.
            case 3: {
                byte[] arrayOfByte4 = new byte[10];
                arrayOfByte4[0] = -60;
                arrayOfByte4[1] = -6;
                arrayOfByte4[2] = 125;
                arrayOfByte4[3] = 9;
                arrayOfByte4[4] = 36;
                arrayOfByte4[5] = -87;
                arrayOfByte4[6] = 89;
                arrayOfByte4[7] = -82;
                arrayOfByte4[8] = -59;
                arrayOfByte4[9] = -15;
                byte[] arrayOfByte = new byte[8];
                arrayOfByte[0] = -85;
                arrayOfByte[1] = -108;
                arrayOfByte[2] = 24;
                arrayOfByte[3] = 86;
                arrayOfByte[4] = 80;
                arrayOfByte[5] = -58;
                arrayOfByte[6] = 6;
                arrayOfByte[7] = -63;
                return StringDecryptor.stringFog.decrypt(arrayOfByte4, arrayOfByte);
            }
            // Table value 4, the last handled case, also with a 10-byte data array; equal lengths
            // do not mean equal results, because the bytes differ.
            case 4: {
                byte[] arrayOfByte5 = new byte[10];
                arrayOfByte5[0] = -40;
                arrayOfByte5[1] = 60;
                arrayOfByte5[2] = -59;
                arrayOfByte5[3] = -19;
                arrayOfByte5[4] = 111;
                arrayOfByte5[5] = 126;
                arrayOfByte5[6] = -70;
                arrayOfByte5[7] = 54;
                arrayOfByte5[8] = -43;
                arrayOfByte5[9] = 39;
                byte[] arrayOfByte = new byte[8];
                arrayOfByte[0] = -76;
                arrayOfByte[1] = 85;
                arrayOfByte[2] = -74;
                arrayOfByte[3] = -103;
                arrayOfByte[4] = 10;
                arrayOfByte[5] = 16;
                arrayOfByte[6] = -27;
                arrayOfByte[7] = 80;
                return StringDecryptor.stringFog.decrypt(arrayOfByte5, arrayOfByte);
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
        byte[] arrayOfByte81 = new byte[8];
        arrayOfByte81[0] = 41;
        arrayOfByte81[1] = -89;
        arrayOfByte81[2] = 13;
        arrayOfByte81[3] = 80;
        arrayOfByte81[4] = -74;
        arrayOfByte81[5] = -8;
        arrayOfByte81[6] = -126;
        arrayOfByte81[7] = -9;
        // The first key array lacks a numeric suffix, unlike the later ones; only the pairing
        // passed to each decrypt call matters, not the local names.
        byte[] arrayOfByte = new byte[8];
        arrayOfByte[0] = 90;
        arrayOfByte[1] = -61;
        arrayOfByte[2] = 102;
        arrayOfByte[3] = 126;
        arrayOfByte[4] = -33;
        arrayOfByte[5] = -106;
        arrayOfByte[6] = -21;
        arrayOfByte[7] = -125;
        // The first decrypt in the block; everything below depends on it returning normally.
        decodedString01 = StringDecryptor.stringFog.decrypt(arrayOfByte81, arrayOfByte);
        // 20 data bytes, decrypted with the 8-byte key that follows.
        byte[] arrayOfByte82 = new byte[20];
        arrayOfByte82[0] = -75;
        arrayOfByte82[1] = -47;
        arrayOfByte82[2] = 126;
        arrayOfByte82[3] = 85;
        arrayOfByte82[4] = -111;
        arrayOfByte82[5] = 16;
        arrayOfByte82[6] = 69;
        arrayOfByte82[7] = -85;
        arrayOfByte82[8] = -67;
        arrayOfByte82[9] = -62;
        arrayOfByte82[10] = 115;
        arrayOfByte82[11] = 19;
        arrayOfByte82[12] = -36;
        arrayOfByte82[13] = 9;
        arrayOfByte82[14] = 77;
        arrayOfByte82[15] = -87;
        arrayOfByte82[16] = -72;
        arrayOfByte82[17] = -63;
        arrayOfByte82[18] = 126;
        arrayOfByte82[19] = 88;
        byte[] arrayOfByte83 = new byte[8];
        arrayOfByte83[0] = -44;
        arrayOfByte83[1] = -92;
        arrayOfByte83[2] = 10;
        arrayOfByte83[3] = 61;
        arrayOfByte83[4] = -65;
        arrayOfByte83[5] = 102;
        arrayOfByte83[6] = 32;
        arrayOfByte83[7] = -39;
        // Data and key are passed in the same order, data first and key second, as in every other
        // decrypt call in this file; swapping them would decrypt different input.
        decodedString02 = StringDecryptor.stringFog.decrypt(arrayOfByte82, arrayOfByte83);
        byte[] arrayOfByte84 = new byte[13];
        arrayOfByte84[0] = -65;
        arrayOfByte84[1] = -24;
        arrayOfByte84[2] = 109;
        arrayOfByte84[3] = 76;
        arrayOfByte84[4] = -92;
        arrayOfByte84[5] = -110;
        arrayOfByte84[6] = -23;
        arrayOfByte84[7] = 66;
        arrayOfByte84[8] = -82;
        arrayOfByte84[9] = -14;
        arrayOfByte84[10] = 119;
        arrayOfByte84[11] = 87;
        arrayOfByte84[12] = -17;
        byte[] arrayOfByte85 = new byte[8];
        arrayOfByte85[0] = -34;
        arrayOfByte85[1] = -99;
        arrayOfByte85[2] = 25;
        arrayOfByte85[3] = 36;
        arrayOfByte85[4] = -118;
        arrayOfByte85[5] = -32;
        arrayOfByte85[6] = -116;
        arrayOfByte85[7] = 49;
        decodedString03 = StringDecryptor.stringFog.decrypt(arrayOfByte84, arrayOfByte85);
        byte[] arrayOfByte86 = new byte[12];
        arrayOfByte86[0] = -103;
        arrayOfByte86[1] = -121;
        arrayOfByte86[2] = 91;
        arrayOfByte86[3] = -13;
        arrayOfByte86[4] = -10;
        arrayOfByte86[5] = 109;
        arrayOfByte86[6] = 27;
        arrayOfByte86[7] = -62;
        arrayOfByte86[8] = -105;
        arrayOfByte86[9] = -108;
        arrayOfByte86[10] = 73;
        arrayOfByte86[11] = -9;
        byte[] arrayOfByte87 = new byte[8];
        arrayOfByte87[0] = -10;
        arrayOfByte87[1] = -31;
        arrayOfByte87[2] = 61;
        arrayOfByte87[3] = -97;
        arrayOfByte87[4] = -97;
        arrayOfByte87[5] = 3;
        arrayOfByte87[6] = 126;
        arrayOfByte87[7] = -20;
        decodedString04 = StringDecryptor.stringFog.decrypt(arrayOfByte86, arrayOfByte87);
        // 17 data bytes; lengths differ from field to field, so no fixed size can be assumed for
        // the constants' inputs.
        byte[] arrayOfByte88 = new byte[17];
        arrayOfByte88[0] = 32;
        arrayOfByte88[1] = -120;
        arrayOfByte88[2] = -50;
        arrayOfByte88[3] = -5;
        arrayOfByte88[4] = 88;
        arrayOfByte88[5] = 107;
        arrayOfByte88[6] = -14;
        arrayOfByte88[7] = 18;
        arrayOfByte88[8] = 51;
        arrayOfByte88[9] = -109;
        arrayOfByte88[10] = -60;
        arrayOfByte88[11] = -72;
        arrayOfByte88[12] = 5;
        arrayOfByte88[13] = 124;
        arrayOfByte88[14] = -31;
        arrayOfByte88[15] = 5;
        arrayOfByte88[16] = 38;
        byte[] arrayOfByte89 = new byte[8];
        arrayOfByte89[0] = 82;
        arrayOfByte89[1] = -25;
        arrayOfByte89[2] = -95;
        arrayOfByte89[3] = -106;
        arrayOfByte89[4] = 118;
        arrayOfByte89[5] = 8;
        arrayOfByte89[6] = -128;
        arrayOfByte89[7] = 119;
        decodedString05 = StringDecryptor.stringFog.decrypt(arrayOfByte88, arrayOfByte89);
        // 20 data bytes again, like decodedString02, but with different bytes and a different key.
        byte[] arrayOfByte90 = new byte[20];
        arrayOfByte90[0] = 22;
        arrayOfByte90[1] = 106;
        arrayOfByte90[2] = -59;
        arrayOfByte90[3] = -96;
        arrayOfByte90[4] = 85;
        arrayOfByte90[5] = 37;
        arrayOfByte90[6] = 87;
        arrayOfByte90[7] = 90;
        arrayOfByte90[8] = 5;
        arrayOfByte90[9] = 113;
        arrayOfByte90[10] = -49;
        arrayOfByte90[11] = -29;
        arrayOfByte90[12] = 24;
        arrayOfByte90[13] = 41;
        arrayOfByte90[14] = 72;
        arrayOfByte90[15] = 79;
        arrayOfByte90[16] = 8;
        arrayOfByte90[17] = 96;
        arrayOfByte90[18] = -34;
        arrayOfByte90[19] = -88;
        byte[] arrayOfByte91 = new byte[8];
        arrayOfByte91[0] = 100;
        arrayOfByte91[1] = 5;
        arrayOfByte91[2] = -86;
        arrayOfByte91[3] = -51;
        arrayOfByte91[4] = 123;
        arrayOfByte91[5] = 70;
        arrayOfByte91[6] = 37;
        arrayOfByte91[7] = 63;
        decodedString06 = StringDecryptor.stringFog.decrypt(arrayOfByte90, arrayOfByte91);
        byte[] arrayOfByte92 = new byte[18];
        arrayOfByte92[0] = 82;
        arrayOfByte92[1] = 79;
        arrayOfByte92[2] = 95;
        arrayOfByte92[3] = 110;
        arrayOfByte92[4] = 38;
        arrayOfByte92[5] = -29;
        arrayOfByte92[6] = 99;
        arrayOfByte92[7] = -3;
        arrayOfByte92[8] = 91;
        arrayOfByte92[9] = 72;
        arrayOfByte92[10] = 87;
        arrayOfByte92[11] = 110;
        arrayOfByte92[12] = 102;
        arrayOfByte92[13] = -11;
        arrayOfByte92[14] = 123;
        arrayOfByte92[15] = -78;
        arrayOfByte92[16] = 67;
        arrayOfByte92[17] = 83;
        byte[] arrayOfByte93 = new byte[8];
        arrayOfByte93[0] = 49;
        arrayOfByte93[1] = 39;
        arrayOfByte93[2] = 62;
        arrayOfByte93[3] = 0;
        arrayOfByte93[4] = 72;
        arrayOfByte93[5] = -122;
        arrayOfByte93[6] = 15;
        arrayOfByte93[7] = -45;
        decodedString07 = StringDecryptor.stringFog.decrypt(arrayOfByte92, arrayOfByte93);
        // 21 data bytes, one of the longest inputs in the block.
        byte[] arrayOfByte94 = new byte[21];
        arrayOfByte94[0] = 35;
        arrayOfByte94[1] = 82;
        arrayOfByte94[2] = 36;
        arrayOfByte94[3] = 47;
        arrayOfByte94[4] = -116;
        arrayOfByte94[5] = 22;
        arrayOfByte94[6] = -121;
        arrayOfByte94[7] = -46;
        arrayOfByte94[8] = 42;
        arrayOfByte94[9] = 85;
        arrayOfByte94[10] = 44;
        arrayOfByte94[11] = 47;
        arrayOfByte94[12] = -52;
        arrayOfByte94[13] = 16;
        arrayOfByte94[14] = -124;
        arrayOfByte94[15] = -111;
        arrayOfByte94[16] = 48;
        arrayOfByte94[17] = 86;
        arrayOfByte94[18] = 32;
        arrayOfByte94[19] = 53;
        arrayOfByte94[20] = -121;
        byte[] arrayOfByte95 = new byte[8];
        arrayOfByte95[0] = 64;
        arrayOfByte95[1] = 58;
        arrayOfByte95[2] = 69;
        arrayOfByte95[3] = 65;
        arrayOfByte95[4] = -30;
        arrayOfByte95[5] = 115;
        arrayOfByte95[6] = -21;
        arrayOfByte95[7] = -4;
        decodedString08 = StringDecryptor.stringFog.decrypt(arrayOfByte94, arrayOfByte95);
        // 22 bytes, the longest data array in this file.
        byte[] arrayOfByte96 = new byte[22];
        arrayOfByte96[0] = 105;
        arrayOfByte96[1] = 114;
        arrayOfByte96[2] = 85;
        arrayOfByte96[3] = -32;
        arrayOfByte96[4] = -47;
        arrayOfByte96[5] = -91;
        arrayOfByte96[6] = 114;
        arrayOfByte96[7] = -10;
        arrayOfByte96[8] = 107;
        arrayOfByte96[9] = 123;
        arrayOfByte96[10] = 87;
        arrayOfByte96[11] = -23;
        arrayOfByte96[12] = -44;
        arrayOfByte96[13] = -27;
        arrayOfByte96[14] = 115;
        arrayOfByte96[15] = -73;
        arrayOfByte96[16] = 113;
        arrayOfByte96[17] = 122;
        arrayOfByte96[18] = 95;
        arrayOfByte96[19] = -29;
        arrayOfByte96[20] = -39;
        arrayOfByte96[21] = -81;
        byte[] arrayOfByte97 = new byte[8];
        arrayOfByte97[0] = 6;
        arrayOfByte97[1] = 20;
        arrayOfByte97[2] = 51;
        arrayOfByte97[3] = -116;
        arrayOfByte97[4] = -72;
        arrayOfByte97[5] = -53;
        arrayOfByte97[6] = 23;
        arrayOfByte97[7] = -40;
        decodedString09 = StringDecryptor.stringFog.decrypt(arrayOfByte96, arrayOfByte97);
        byte[] arrayOfByte98 = new byte[10];
        arrayOfByte98[0] = -103;
        arrayOfByte98[1] = 93;
        arrayOfByte98[2] = -104;
        arrayOfByte98[3] = -5;
        arrayOfByte98[4] = 35;
        arrayOfByte98[5] = -37;
        arrayOfByte98[6] = 88;
        arrayOfByte98[7] = -49;
        arrayOfByte98[8] = -108;
        arrayOfByte98[9] = 90;
        byte[] arrayOfByte99 = new byte[8];
        arrayOfByte99[0] = -8;
        arrayOfByte99[1] = 46;
        arrayOfByte99[2] = -22;
        arrayOfByte99[3] = -43;
        arrayOfByte99[4] = 81;
        arrayOfByte99[5] = -66;
        arrayOfByte99[6] = 43;
        arrayOfByte99[7] = -70;
        decodedString10 = StringDecryptor.stringFog.decrypt(arrayOfByte98, arrayOfByte99);
        byte[] arrayOfByte100 = new byte[9];
        arrayOfByte100[0] = -46;
        arrayOfByte100[1] = 34;
        arrayOfByte100[2] = -38;
        arrayOfByte100[3] = 29;
        arrayOfByte100[4] = -11;
        arrayOfByte100[5] = -4;
        arrayOfByte100[6] = 0;
        arrayOfByte100[7] = -102;
        arrayOfByte100[8] = -53;
        byte[] arrayOfByte101 = new byte[8];
        arrayOfByte101[0] = -65;
        arrayOfByte101[1] = 86;
        arrayOfByte101[2] = -12;
        arrayOfByte101[3] = 111;
        arrayOfByte101[4] = -112;
        arrayOfByte101[5] = -113;
        arrayOfByte101[6] = 117;
        arrayOfByte101[7] = -10;
        decodedString11 = StringDecryptor.stringFog.decrypt(arrayOfByte100, arrayOfByte101);
        byte[] arrayOfByte102 = new byte[18];
        arrayOfByte102[0] = 3;
        arrayOfByte102[1] = 40;
        arrayOfByte102[2] = 78;
        arrayOfByte102[3] = 35;
        arrayOfByte102[4] = 83;
        arrayOfByte102[5] = 5;
        arrayOfByte102[6] = 45;
        arrayOfByte102[7] = 104;
        arrayOfByte102[8] = 14;
        arrayOfByte102[9] = 34;
        arrayOfByte102[10] = 1;
        arrayOfByte102[11] = 48;
        arrayOfByte102[12] = 84;
        arrayOfByte102[13] = 7;
        arrayOfByte102[14] = 59;
        arrayOfByte102[15] = 115;
        arrayOfByte102[16] = 18;
        arrayOfByte102[17] = 53;
        byte[] arrayOfByte103 = new byte[8];
        arrayOfByte103[0] = 103;
        arrayOfByte103[1] = 65;
        arrayOfByte103[2] = 47;
        arrayOfByte103[3] = 68;
        arrayOfByte103[4] = 61;
        arrayOfByte103[5] = 106;
        arrayOfByte103[6] = 94;
        arrayOfByte103[7] = 28;
        // Like all the others, this field is final, so it cannot be reassigned after
        // initialization; changing its value means changing these arrays.
        decodedString12 = StringDecryptor.stringFog.decrypt(arrayOfByte102, arrayOfByte103);
        byte[] arrayOfByte104 = new byte[11];
        arrayOfByte104[0] = 54;
        arrayOfByte104[1] = 48;
        arrayOfByte104[2] = -70;
        arrayOfByte104[3] = -100;
        arrayOfByte104[4] = -31;
        arrayOfByte104[5] = 38;
        arrayOfByte104[6] = -34;
        arrayOfByte104[7] = -99;
        arrayOfByte104[8] = 58;
        arrayOfByte104[9] = 45;
        arrayOfByte104[10] = -78;
        byte[] arrayOfByte105 = new byte[8];
        arrayOfByte105[0] = 85;
        arrayOfByte105[1] = 66;
        arrayOfByte105[2] = -33;
        arrayOfByte105[3] = -3;
        arrayOfByte105[4] = -107;
        arrayOfByte105[5] = 67;
        arrayOfByte105[6] = -127;
        arrayOfByte105[7] = -17;
        decodedString13 = StringDecryptor.stringFog.decrypt(arrayOfByte104, arrayOfByte105);
        byte[] arrayOfByte106 = new byte[12];
        arrayOfByte106[0] = 83;
        arrayOfByte106[1] = 76;
        arrayOfByte106[2] = 93;
        arrayOfByte106[3] = -35;
        arrayOfByte106[4] = 61;
        arrayOfByte106[5] = 12;
        arrayOfByte106[6] = 36;
        arrayOfByte106[7] = -58;
        arrayOfByte106[8] = 87;
        arrayOfByte106[9] = 77;
        arrayOfByte106[10] = 81;
        arrayOfByte106[11] = -33;
        byte[] arrayOfByte107 = new byte[8];
        arrayOfByte107[0] = 57;
        arrayOfByte107[1] = 35;
        arrayOfByte107[2] = 52;
        arrayOfByte107[3] = -77;
        arrayOfByte107[4] = 98;
        arrayOfByte107[5] = 111;
        arrayOfByte107[6] = 76;
        arrayOfByte107[7] = -89;
        decodedString14 = StringDecryptor.stringFog.decrypt(arrayOfByte106, arrayOfByte107);
        // 5 data bytes against the usual 8-byte key.
        byte[] arrayOfByte108 = new byte[5];
        arrayOfByte108[0] = -75;
        arrayOfByte108[1] = 108;
        arrayOfByte108[2] = -121;
        arrayOfByte108[3] = 94;
        arrayOfByte108[4] = 117;
        byte[] arrayOfByte109 = new byte[8];
        arrayOfByte109[0] = -58;
        arrayOfByte109[1] = 24;
        arrayOfByte109[2] = -26;
        arrayOfByte109[3] = 44;
        arrayOfByte109[4] = 1;
        arrayOfByte109[5] = 73;
        arrayOfByte109[6] = -85;
        arrayOfByte109[7] = -34;
        decodedString15 = StringDecryptor.stringFog.decrypt(arrayOfByte108, arrayOfByte109);
        byte[] arrayOfByte110 = new byte[7];
        arrayOfByte110[0] = -77;
        arrayOfByte110[1] = 22;
        arrayOfByte110[2] = -46;
        arrayOfByte110[3] = 94;
        arrayOfByte110[4] = -30;
        arrayOfByte110[5] = -23;
        arrayOfByte110[6] = -73;
        byte[] arrayOfByte111 = new byte[8];
        arrayOfByte111[0] = -64;
        arrayOfByte111[1] = 99;
        arrayOfByte111[2] = -79;
        arrayOfByte111[3] = 61;
        arrayOfByte111[4] = -121;
        arrayOfByte111[5] = -102;
        arrayOfByte111[6] = -60;
        arrayOfByte111[7] = -76;
        decodedString16 = StringDecryptor.stringFog.decrypt(arrayOfByte110, arrayOfByte111);
        byte[] arrayOfByte112 = new byte[7];
        arrayOfByte112[0] = -33;
        arrayOfByte112[1] = -90;
        arrayOfByte112[2] = 46;
        arrayOfByte112[3] = -71;
        arrayOfByte112[4] = -127;
        arrayOfByte112[5] = -1;
        arrayOfByte112[6] = -17;
        byte[] arrayOfByte113 = new byte[8];
        arrayOfByte113[0] = -71;
        arrayOfByte113[1] = -57;
        arrayOfByte113[2] = 71;
        arrayOfByte113[3] = -43;
        arrayOfByte113[4] = -12;
        arrayOfByte113[5] = -115;
        arrayOfByte113[6] = -118;
        arrayOfByte113[7] = 26;
        decodedString17 = StringDecryptor.stringFog.decrypt(arrayOfByte112, arrayOfByte113);
        // 3 data bytes, the same length as the table-value-4 branch of modeLabel, though the bytes
        // differ.
        byte[] arrayOfByte114 = new byte[3];
        arrayOfByte114[0] = -100;
        arrayOfByte114[1] = 29;
        arrayOfByte114[2] = 53;
        byte[] arrayOfByte115 = new byte[8];
        arrayOfByte115[0] = -3;
        arrayOfByte115[1] = 110;
        arrayOfByte115[2] = 71;
        arrayOfByte115[3] = -107;
        arrayOfByte115[4] = -100;
        arrayOfByte115[5] = -113;
        arrayOfByte115[6] = 85;
        arrayOfByte115[7] = 14;
        decodedString18 = StringDecryptor.stringFog.decrypt(arrayOfByte114, arrayOfByte115);
        // 2 bytes, the shortest data array in the file, still paired with a full 8-byte key.
        byte[] arrayOfByte116 = new byte[2];
        arrayOfByte116[0] = 116;
        arrayOfByte116[1] = -110;
        byte[] arrayOfByte117 = new byte[8];
        arrayOfByte117[0] = 25;
        arrayOfByte117[1] = -26;
        arrayOfByte117[2] = -121;
        arrayOfByte117[3] = 16;
        arrayOfByte117[4] = -88;
        arrayOfByte117[5] = 111;
        arrayOfByte117[6] = 119;
        arrayOfByte117[7] = -29;
        decodedString19 = StringDecryptor.stringFog.decrypt(arrayOfByte116, arrayOfByte117);
        byte[] arrayOfByte118 = new byte[6];
        arrayOfByte118[0] = 124;
        arrayOfByte118[1] = 49;
        arrayOfByte118[2] = -62;
        arrayOfByte118[3] = 21;
        arrayOfByte118[4] = 78;
        arrayOfByte118[5] = -70;
        byte[] arrayOfByte119 = new byte[8];
        arrayOfByte119[0] = 19;
        arrayOfByte119[1] = 95;
        arrayOfByte119[2] = -82;
        arrayOfByte119[3] = 124;
        arrayOfByte119[4] = 32;
        arrayOfByte119[5] = -33;
        arrayOfByte119[6] = 74;
        arrayOfByte119[7] = 101;
        decodedString20 = StringDecryptor.stringFog.decrypt(arrayOfByte118, arrayOfByte119);
        // The final pair in the block; once this decrypt returns, class initialization is complete
        // and all 21 fields are readable.
        byte[] arrayOfByte120 = new byte[7];
        arrayOfByte120[0] = 125;
        arrayOfByte120[1] = -112;
        arrayOfByte120[2] = -106;
        arrayOfByte120[3] = 115;
        arrayOfByte120[4] = 125;
        arrayOfByte120[5] = 46;
        arrayOfByte120[6] = -74;
        byte[] arrayOfByte121 = new byte[8];
        arrayOfByte121[0] = 18;
        arrayOfByte121[1] = -10;
        arrayOfByte121[2] = -16;
        arrayOfByte121[3] = 31;
        arrayOfByte121[4] = 20;
        arrayOfByte121[5] = 64;
        arrayOfByte121[6] = -45;
        arrayOfByte121[7] = -52;
        decodedString21 = StringDecryptor.stringFog.decrypt(arrayOfByte120, arrayOfByte121);
    }
}
