/*
 * Holds one process-wide timeout in milliseconds, which starts at 15000.
 */
package app.registry;

public final class TimeoutConfig {
   public static final TimeoutConfig INSTANCE;
   /**
    * Volatile, so a value written by one thread is seen by readers on other threads.
    */
   public static volatile long timeoutMillis;

   private TimeoutConfig() {
   }

   static {
      INSTANCE = new TimeoutConfig();
      timeoutMillis = 15000L;
   }
}
