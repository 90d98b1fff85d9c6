/*
 * Declares a tagged logger with four levels and a network log, plus flags that report whether it
 * is enabled and verbose.
 */
package app.log;

public interface EventLogger {
   void logError(String tag, String message);

   void logInfo(String tag, String message);

   void logDebug(String tag, String message);

   void logWarn(String tag, String message);

   boolean isEnabled();

   boolean isVerbose();

   void logNetwork(String message);
}
