/*
 * Holds the online engine's Agora RTC engine and the state ChannelManager needs around it: the
 * secondary connections, the published custom track and whether remote playback was muted.
 */
package app.diagnosis

import app.net.PublishOptions
import app.net.RtcConnectionId
import io.agora.rtc2.ChannelMediaOptions
import io.agora.rtc2.IRtcEngineEventHandler
import io.agora.rtc2.RtcConnection
import io.agora.rtc2.RtcEngine
import io.agora.rtc2.RtcEngineEx

class RtcEngineManager(
    val eventHandler: IRtcEngineEventHandler,
) : app.net.AudioEngine {
    @Volatile
    var engine: RtcEngine? = null

    var publishedTrackId: Int = -1

    var playbackMuted: Boolean = false

    val connections: MutableMap<RtcConnectionId, RtcConnection> = HashMap()

    /** Joins the primary channel publishing the given options; 0 on success. */
    fun joinChannel(token: String, channelId: String, uid: Int, options: PublishOptions): Int {
        val rtc = engine ?: return -1
        val media = ChannelMediaOptions().apply {
            clientRoleType = 1
            autoSubscribeAudio = options.autoSubscribeAudio
            autoSubscribeVideo = options.autoSubscribeVideo
            publishMicrophoneTrack = options.publishMicrophoneTrack
            publishCustomAudioTrack = options.publishCustomAudioTrack
            enableAudioRecordingOrPlayout = options.enableAudioRecordingOrPlayout
            if (options.publishCustomAudioSourceId != -1) publishCustomAudioTrackId = options.publishCustomAudioSourceId
        }
        return rtc.joinChannel(token, channelId, uid, media)
    }

    /** Subscribes to audio from these remote uids only. */
    fun setSubscribeAllowlist(uids: IntArray): Boolean =
        engine?.setSubscribeAudioAllowlist(uids) == 0

    fun leaveChannel(connection: RtcConnectionId) {
        val rtcConnection = connections.remove(connection) ?: RtcConnection(connection.channelId, connection.uid)
        (engine as? RtcEngineEx)?.leaveChannelEx(rtcConnection)
    }

    fun destroyAudioTrack(trackId: Int) {
        engine?.destroyCustomAudioTrack(trackId)
        if (publishedTrackId == trackId) publishedTrackId = -1
    }
}
