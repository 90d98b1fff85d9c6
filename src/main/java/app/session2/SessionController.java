/*
 * Declares the control surface of a session: lifecycle calls, mute and flush, token and language,
 * message sending, config updates, route editing and per-pid volume.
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

   void sendMessage(String sessionId, String payload);

   void updateConfig(String key, String value);

   void addRoute(String pair, String language);

   void removeRoute(String pair, String language);

   void replaceRoute(String oldPair, String newPair);

   void setVolume(int pid, int volume);
}
