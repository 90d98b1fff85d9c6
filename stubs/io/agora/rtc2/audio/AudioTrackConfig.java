/*
 * Stand-in for io.agora.rtc2.audio.AudioTrackConfig (Agora RTC SDK 4.x): the options of a custom
 * audio track, with the library's documented defaults.
 */
package io.agora.rtc2.audio;

public class AudioTrackConfig {
    public boolean enableLocalPlayback;
    public boolean enableAudioProcessing;

    public AudioTrackConfig() {
        this.enableLocalPlayback = true;
        this.enableAudioProcessing = false;
    }
}
