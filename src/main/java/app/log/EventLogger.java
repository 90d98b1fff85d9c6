/*
 * Declares a tagged logger with four levels, plus flags that report whether it is enabled and
 * active.
 */
package app.log;

public interface EventLogger {
   void logError(String tag, String message);

   void logInfo(String tag, String message);

   void logDebug(String tag, String message);

   void logWarn(String tag, String message);

   boolean isEnabled();

   boolean isActive();

   void setTag(String tag);
}
