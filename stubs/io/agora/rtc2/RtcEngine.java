/*
 * Stand-in for io.agora.rtc2.RtcEngine (Agora RTC SDK 4.x): only the members the SDK calls. The
 * in-process "cloud" they talk to belongs to issue #5.
 */
package io.agora.rtc2;

import io.agora.rtc2.audio.AudioTrackConfig;

public class RtcEngine {
    protected RtcEngine() {
    }

    public int leaveChannel() {
        throw new UnsupportedOperationException("TODO #5: leave the channel in the in-process cloud");
    }

    /** Returns the new track's id, or a negative value on failure. */
    public int createCustomAudioTrack(Constants.AudioTrackType trackType, AudioTrackConfig config) {
        throw new UnsupportedOperationException("TODO #5: create a custom audio track in the in-process cloud");
    }

    public int adjustPlaybackSignalVolume(int volume) {
        throw new UnsupportedOperationException("TODO #5: set the playback volume of remote audio");
    }

    public int setLogFile(String filePath) {
        throw new UnsupportedOperationException("TODO #5: set the engine's log file");
    }

    public int setParameters(String parameters) {
        throw new UnsupportedOperationException("TODO #5: apply engine parameters");
    }

    /** Fills data with lengthInByte bytes of mixed remote playback audio; 0 on success. */
    public int pullPlaybackAudioFrame(byte[] data, int lengthInByte) {
        throw new UnsupportedOperationException("TODO #5: pull playback audio the cloud sent to this engine");
    }
}
