/*
 * Declares three ways to pass audio for a session: a raw byte array with counts, a chunk with
 * metadata, or a ByteBuffer.
 */
package app.net;

import java.nio.ByteBuffer;

public interface AudioSink {
   void sendAudio(String sessionId, byte[] data, int frameIndex, int byteCount, int locale);

   void sendChunk(String sessionId, int index, int sampleRate, int recordFd, int isTemp, int remoteId, 
		   byte[] data, long timestamp);
   void sendBuffer(String sessionId, int index, int frameIndex, ByteBuffer buffer);
   
}
