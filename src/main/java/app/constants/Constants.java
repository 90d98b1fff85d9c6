/*
 * Defines constants set once at class load: an enabled flag, a 1.2 scale, a limit of 100, and a
 * tag string produced by a decrypt call through a shared helper.
 */
package app.constants;

import com.github.megatronking.stringfog.xor.StringFogImpl;

import app.crypto2.StringDecryptor;

public final class Constants {
   public static final Constants INSTANCE;
   public static final boolean enabled;
   public static final float scale;
   public static final String TAG;
   public static final int limit;

   private Constants() {
   }

   static {
      INSTANCE = new Constants();

      enabled = true;
      scale = 1.2F;
      // The helper is read once, so every decrypt call below uses the same instance.
      StringFogImpl stringFog = StringDecryptor.stringFog;
      // Each call takes a data array and a key array; the result is computed at class load, so TAG
      // stays fixed for the life of the process.
      TAG = stringFog.decrypt(new byte[]{-69, 67, 91, -47, 72, 44},
            new byte[]{-35, 38, 54, -80, 36, 73, -46, -50});
      limit = 100;
      // Decrypted but not kept
      stringFog.decrypt(new byte[]{11, -23, -39, 62},
            new byte[]{103, -116, -65, 74, -26, 84, 9, 98});
      stringFog.decrypt(new byte[]{-20, 57, 107, 95, -73},
            new byte[]{-98, 80, 12, 55, -61, 24, -61, -5});
   }
}
