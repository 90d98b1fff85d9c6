/*
 * Holds the online engine's Agora RTC engine and the state ChannelManager needs around it: the
 * secondary connections, the published custom track and whether remote playback was muted.
 */
package app.diagnosis

import app.net.PublishOptions
import app.net.RtcConnectionId
import io.agora.rtc2.IRtcEngineEventHandler
import io.agora.rtc2.RtcConnection
import io.agora.rtc2.RtcEngine

class RtcEngineManager(
    val eventHandler: IRtcEngineEventHandler,
) : app.net.AudioEngine {
    @Volatile
    var engine: RtcEngine? = null

    var publishedTrackId: Int = -1

    var playbackMuted: Boolean = false

    val connections: MutableMap<RtcConnectionId, RtcConnection> = HashMap()

    /** Joins the primary channel publishing the given options; 0 on success. */
    fun joinChannel(token: String, channelId: String, uid: Int, options: PublishOptions): Int =
        TODO("#5: join the primary RTC channel with the publish options")

    /** Subscribes to audio from these remote uids only. */
    fun setSubscribeAllowlist(uids: IntArray): Boolean =
        TODO("#5: set the RTC audio subscribe allowlist")

    fun leaveChannel(connection: RtcConnectionId) {
        TODO("#5: leave one secondary RTC connection")
    }

    fun destroyAudioTrack(trackId: Int) {
        TODO("#5: destroy a custom audio track")
    }
}
