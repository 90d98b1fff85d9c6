/*
 * Holds no state; its only member is the instance created when the class loads.
 */
package app.diagnosis2;

public final class ConfigHolder {
   public static final ConfigHolder INSTANCE;

   private ConfigHolder() {
   }

   static {
      INSTANCE = new ConfigHolder();
   }
}
