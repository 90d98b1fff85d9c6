/*
 * Joins Agora RTC channels through an RtcEngineManager: one primary connection via joinChannel and
 * further secondary ones via joinChannelEx. Each connection publishes its own direct custom audio
 * track instead of the microphone and subscribes to audio from a single remote uid only. A join
 * creates the track, joins, then sets the subscribe allowlist, and a failed step undoes the
 * earlier ones in reverse order (leave, then destroy the track) before returning
 * JoinResult.Failure with code 2 for track creation, 3 for the join and 4 for the allowlist. Every
 * method casts the AudioEngine to RtcEngineManager, so any other implementation throws
 * ClassCastException.
 */
package app.net

import app.crypto2.StringDecryptor
import app.diagnosis.RtcEngineManager
import io.agora.rtc2.ChannelMediaOptions
import io.agora.rtc2.Constants.AudioTrackType
import io.agora.rtc2.RtcConnection
import io.agora.rtc2.RtcEngineEx
import io.agora.rtc2.audio.AudioTrackConfig
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * 声网 Connection 通道服务：
 * - Primary connection：通过 joinChannel 加入，发布 custom audio track，不发布 mic。
 * - Secondary connections：通过 joinChannelEx 加入，同样发布 custom audio track，不发布 mic。
 */
class ChannelManager(
    val engine: AudioEngine,
    val dispatcher: CoroutineDispatcher = Dispatchers.IO
) {

    companion object {
        var seq = 0
    }

    /**
     * Insertion-ordered, so releaseAll leaves connections and destroys tracks in the order the
     * bindings were added.
     */
    val bindings = LinkedHashMap<String, ConnectionBinding>()
    val subscriptions = HashMap<String, String>()

    sealed class BindingsResult {
        data class Failure(val errorCode: Int, val message: String) : BindingsResult()
        data class Success(val bindings: List<ConnectionBinding>) : BindingsResult()
    }

    /**
     * Primary bindings leave through the engine's own leaveChannel, secondary ones through the
     * manager's per-connection leave; each binding's track is destroyed after its leave, and both
     * maps are cleared only after every binding was handled.
     */
    fun releaseAll() {
        bindings.values.forEach { binding ->
            if (binding.isPrimary) {
                (engine as RtcEngineManager).engine?.leaveChannel()
            } else {
                (engine as RtcEngineManager).leaveChannel(binding.connection)
            }
            (engine as RtcEngineManager).destroyAudioTrack(binding.trackId)
        }
        bindings.clear()
        subscriptions.clear()
    }

    /**
     * Returns Success with isPrimary set to true; storing the binding in bindings is left to the
     * caller, since this method never touches that map.
     */
    fun joinPrimary(channelId: String, route: SpeakerRoute): JoinResult {
        val mgr = engine as RtcEngineManager
        val rtcEngine = mgr.engine
        // A missing engine yields trackId -1, which the check below reports as failure code 2
        // without joining.
        val trackId = if (rtcEngine == null) {
            -1
        } else {
            val config = AudioTrackConfig()
            config.enableLocalPlayback = false
            config.enableAudioProcessing = false
            // The new id is also recorded as the manager's publishedTrackId, which joinSecondary
            // does not do.
            rtcEngine.createCustomAudioTrack(AudioTrackType.AUDIO_TRACK_DIRECT, config)
                .also { mgr.publishedTrackId = it }
        }
        if (trackId < 0) {
            return JoinResult.Failure(
                2,
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(
                        53, 2, 101, 69, 109, 96, -23, -22, 36, 25, 109, 69, 107, 124, -23, -7,
                        35, 3, 116, 75, 116, 37, -88, -17, 50, 25, 111, 4, 109, 119, -88, -7,
                        61, 80, 102, 69, 112, 105, -84, -2
                    ),
                    byteArrayOf(86, 112, 0, 36, 25, 5, -55, -102)
                )
            )
        }
        val connection = RtcConnectionId(channelId, route.connectUid)
        val publishOptions = PublishOptions(
            publishCustomAudioTrack = true,
            publishMicrophoneTrack = false,
            autoSubscribeAudio = false,
            autoSubscribeVideo = false,
            enableAudioRecordingOrPlayout = true,
            publishCustomAudioSourceId = trackId
        )
        val ret = mgr.joinChannel(
            token = route.connectToken,
            channelId = channelId,
            uid = route.connectUid,
            options = publishOptions
        )
        // Any non-zero return is a failure; the track is destroyed so it is not left behind, and
        // the return code is kept in the message.
        if (ret != 0) {
            mgr.destroyAudioTrack(trackId)
            return JoinResult.Failure(3, "primary joinChannel failed ret=$ret")
        }
        val subUid = route.subscribeUid
        // Only subscribeUid may be subscribed; on failure the channel is left before the track is
        // destroyed, giving code 4.
        if (!mgr.setSubscribeAllowlist(intArrayOf(subUid))) {
            mgr.engine?.leaveChannel()
            mgr.destroyAudioTrack(trackId)
            return JoinResult.Failure(4, "primary subscribeTts failed uid=${route.subscribeUid}")
        }
        // Silence remote playback once for the primary connection
        if (!mgr.playbackMuted) {
            // playbackMuted lives on the manager and releaseAll never resets it, so a later
            // primary join skips this call.
            mgr.engine?.adjustPlaybackSignalVolume(0)
            mgr.playbackMuted = true
        }
        return JoinResult.Success(
            ConnectionBinding(route.channel, connection, trackId, route.subscribeUid, true)
        )
    }

    /**
     * Unlike the primary, local recording and playout are disabled for this connection, and the
     * join uses RtcEngineEx with an explicit RtcConnection.
     */
    fun joinSecondary(channelId: String, route: SpeakerRoute): JoinResult {
        val connection = RtcConnectionId(channelId, route.connectUid)
        val mgr = engine as RtcEngineManager
        val rtcEngine = mgr.engine
        val trackId = if (rtcEngine == null) {
            -1
        } else {
            val config = AudioTrackConfig()
            config.enableLocalPlayback = false
            config.enableAudioProcessing = false
            rtcEngine.createCustomAudioTrack(AudioTrackType.AUDIO_TRACK_DIRECT, config)
        }
        if (trackId < 0) {
            return JoinResult.Failure(2, "create secondary custom audio track failed uid=${route.connectUid}")
        }
        val publishOptions = PublishOptions(
            publishCustomAudioTrack = true,
            publishMicrophoneTrack = false,
            autoSubscribeAudio = false,
            autoSubscribeVideo = false,
            enableAudioRecordingOrPlayout = false,
            publishCustomAudioSourceId = trackId
        )
        val joinEngine = mgr.engine as? RtcEngineEx
        val ret: Int
        // Without an RtcEngineEx, ret becomes -1, the track is destroyed and the result is
        // Failure(3, "secondary joinChannelEx failed uid=<connectUid> ret=-1").
        if (joinEngine == null) {
            ret = -1
        } else {
            val rtcConnection = RtcConnection(connection.channelId, connection.uid)
            val options = ChannelMediaOptions()
            options.clientRoleType = 1
            options.autoSubscribeAudio = publishOptions.autoSubscribeAudio
            options.autoSubscribeVideo = publishOptions.autoSubscribeVideo
            options.publishMicrophoneTrack = publishOptions.publishMicrophoneTrack
            options.publishCustomAudioTrack = publishOptions.publishCustomAudioTrack
            options.enableAudioRecordingOrPlayout = publishOptions.enableAudioRecordingOrPlayout
            val sourceId = publishOptions.publishCustomAudioSourceId
            // trackId is at least 0 here because negative ids returned earlier, so the track id is
            // always set.
            if (sourceId != -1) {
                options.publishCustomAudioTrackId = sourceId
            }
            ret = joinEngine.joinChannelEx(route.connectToken, rtcConnection, options, mgr.eventHandler)
            if (ret == 0) {
                // The RtcConnection is registered under its RtcConnectionId only on a successful
                // join, so the allowlist step below can reuse it.
                mgr.connections[connection] = rtcConnection
            }
        }
        if (ret != 0) {
            mgr.destroyAudioTrack(trackId)
            return JoinResult.Failure(3, "secondary joinChannelEx failed uid=${route.connectUid} ret=$ret")
        }
        val neededUids = intArrayOf(route.subscribeUid)
        // Reuses the registered RtcConnection, falling back to an equal new one; Success is
        // returned only when the Ex allowlist call returns 0, and a missing RtcEngineEx falls
        // through to the failure path like a non-zero return.
        val subscribeEngine = mgr.engine as? RtcEngineEx
        if (subscribeEngine != null) {
            val rtcConnection = mgr.connections[connection]
                ?: RtcConnection(connection.channelId, connection.uid)
            if (subscribeEngine.setSubscribeAudioAllowlistEx(neededUids, rtcConnection) == 0) {
                return JoinResult.Success(
                    ConnectionBinding(route.channel, connection, trackId, route.subscribeUid, false)
                )
            }
        }
        // Rollback for code 4: leave the joined connection first, then destroy its track.
        mgr.leaveChannel(connection)
        mgr.destroyAudioTrack(trackId)
        return JoinResult.Failure(4, "secondary subscribeTtsEx failed uid=${route.subscribeUid}")
    }

    sealed class JoinResult {
        data class Failure(val errorCode: Int, val message: String) : JoinResult()
        data class Success(val binding: ConnectionBinding) : JoinResult()
    }

    /**
     * Holds what releaseAll needs: the connection to leave, the track to destroy and whether the
     * primary leave path applies.
     */
    data class ConnectionBinding(
        val channel: String,
        val connection: RtcConnectionId,
        val trackId: Int,
        val subscribeUid: Int,
        val isPrimary: Boolean
    )
}
