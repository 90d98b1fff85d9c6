/*
 * Exposes one string value, computed at class load by decrypting a byte array with a key array
 * through the shared helper.
 */
package app.secrets;

import app.crypto2.StringDecryptor;

public final class KeyConfig {
   public static final KeyConfig INSTANCE;
   public static final String DEFAULT_TOKEN;

   private KeyConfig() {
   }

   static {
      // If decrypt throws here, class initialisation fails and every later use of KeyConfig raises
      // NoClassDefFoundError.
      DEFAULT_TOKEN = StringDecryptor.stringFog.decrypt(
            new byte[]{83, 49, 99, 93, 40, -17, -76, -72, 88, 45, 16, 63, 41, -13, -74, -77, 83, 95, 98, 62},
            new byte[]{29, 126, 67, 31, 125, -68, -3, -10});
      INSTANCE = new KeyConfig();
   }
}
