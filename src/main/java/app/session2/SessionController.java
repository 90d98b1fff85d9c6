/*
 * Declares the control surface of a session: lifecycle calls, mute and flush, token and language,
 * the start and end of a segment, the end or failure of a trace, route editing and per-pid volume.
 */
package app.session2;

public interface SessionController {
   void start();

   void pause();

   void resume();

   void stop();

   void reset();

   void mute();

   void unmute();

   void flush();

   void close();

   void setToken(String token);

   void setLanguage(String language);

   void markSegmentStart(String traceId, String route);

   void markSegmentEnd(String traceId, String route);

   void finishSession(String traceId, String route);

   void failSession(String traceId, String route);

   void replaceRoute(String sourceLanguage, String targetLanguage);

   void setVolume(int pid, int volume);
}
