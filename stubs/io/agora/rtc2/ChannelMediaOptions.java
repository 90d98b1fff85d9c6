/*
 * Stand-in for io.agora.rtc2.ChannelMediaOptions (Agora RTC SDK 4.x): the media options of a
 * channel join; a field left null means "not set", as in the library. Only the fields the SDK uses.
 */
package io.agora.rtc2;

public class ChannelMediaOptions {
    public Integer clientRoleType;
    public Boolean autoSubscribeAudio;
    public Boolean autoSubscribeVideo;
    public Boolean publishMicrophoneTrack;
    public Boolean publishCustomAudioTrack;
    public Integer publishCustomAudioTrackId;
    public Boolean enableAudioRecordingOrPlayout;
}
