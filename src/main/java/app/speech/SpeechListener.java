/*
 * Declares callbacks for the events of a speech session: its end, partial and final messages,
 * bubble ends, errors, progress, connection and audio statistics, and message batches. The
 * interface fixes no order in which they are called.
 */
package app.speech;

import co.rendania.sdk.lingcast.net.model.SpeechError;
import co.rendania.sdk.lingcast.net.model.SpeechMessage;

import app.net.LocalAudioStats;
import app.net.RemoteAudioStats;
import app.net.RtcConnectionStats;

import java.util.List;

public interface SpeechListener {
   void onSessionEnd();

   void onMessage(SpeechMessage message);

   void onPartial(SpeechMessage message);

   void onBubbleEnd(String bubbleId, String traceId);

   void onError(SpeechError error);

   void onSuccess();

   void onProgress(int current, int total, int stage);

   void onRtcStats(RtcConnectionStats stats);

   void onRemoteAudioStats(RemoteAudioStats stats);

   void onLocalAudioStats(LocalAudioStats stats);

   void onState(int count, int rate, boolean connected);

   /**
    * The list is raw, so the compiler does not check its element types.
    */
   void onBatch(List messages, int packetCount);

   void onFinal(SpeechMessage message);
}
