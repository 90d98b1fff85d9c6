/*
 * Shares one AuthSession across threads through a volatile static field, which stays null until
 * something assigns it.
 */
package app.secrets;

public final class CachedHolder {
   public static final CachedHolder INSTANCE;
   public static volatile AuthSession cached;

   private CachedHolder() {
   }

   static {
      INSTANCE = new CachedHolder();
   }
}
