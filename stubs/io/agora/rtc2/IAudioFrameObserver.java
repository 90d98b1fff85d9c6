/*
 * Stand-in for io.agora.rtc2.IAudioFrameObserver (Agora RTC SDK 4.x): the one callback the SDK
 * uses, the audio of one remote uid before it is mixed into the playback.
 */
package io.agora.rtc2;

import java.nio.ByteBuffer;

public interface IAudioFrameObserver {
    boolean onPlaybackAudioFrameBeforeMixing(String channelId, int uid, int type, int samplesPerChannel,
                                             int bytesPerSample, int channels, int samplesPerSec,
                                             ByteBuffer buffer, long renderTimeMs, int avsync_type);
}
