/*
 * Declares a completion callback with a success path and an error path that carries a message.
 */
package app.net;

public interface ResultCallback2 {
   void onSuccess();

   void onError(String message);
}
