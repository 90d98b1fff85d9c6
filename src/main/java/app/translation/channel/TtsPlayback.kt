/*
 * TTS audio of an online engine to its resultArena, in the channel's playback mode: in
 * AUDIO_FRAME_DELEGATE mode each frame the RTC engine delivers for a remote TTS uid goes out as it
 * comes; in PULL_PLAYBACK_AUDIO_FRAME_RAW_DATA mode PlaybackPuller pulls the mixed playback audio
 * every intervalMs (PlaybackFrameLambda) on a thread of its own while the session runs.
 */
package app.translation.channel

import app.audio.ByteSink
import app.audio.PlaybackPuller
import app.diagnosis2.AudioSink
import app.diagnosis2.PlaybackFrameLambda
import co.rendania.translation.config.TmkTransChannelConfig
import co.rendania.translation.core.AbstractChannelEngine
import co.rendania.translation.enums.TmkTranslationPlaybackAudioDataMode
import kotlinx.coroutines.runBlocking
import kotlin.concurrent.thread

/** Delegate mode: frames of the session's remote TTS uids go to the arena as they arrive. */
internal fun AbstractChannelEngine.attachTtsDelegate(session: AudioSink, config: TmkTransChannelConfig) {
    session.audioFrameListener = if (config.playbackAudioDataMode == TmkTranslationPlaybackAudioDataMode.AUDIO_FRAME_DELEGATE) {
        { _, pcm, _, channels -> resultArena?.pushAudio(this, pcm, channels, null) }
    } else {
        null
    }
}

/** Pull mode: starts pulling the playback audio once the session runs. */
internal fun AbstractChannelEngine.startTtsPull(session: AudioSink, config: TmkTransChannelConfig) {
    if (config.playbackAudioDataMode != TmkTranslationPlaybackAudioDataMode.PULL_PLAYBACK_AUDIO_FRAME_RAW_DATA) return
    val channels = 1
    if (!session.enablePlaybackPull(config.sampleRate, channels)) return
    val pull = config.playbackAudioPullConfig
    val bytes = pull.lengthInByte ?: (config.sampleRate / 1000 * 2 * channels * pull.intervalMs)
    PlaybackPuller.callback = ByteSink { pcm -> resultArena?.pushAudio(this, pcm, channels, null) }
    thread(name = "tts-playback-pull", isDaemon = true) {
        runBlocking { PlaybackFrameLambda(config.sampleRate, channels, bytes, pull.intervalMs)(this) }
    }
}

/** Ends the pulling of playback audio, if any. */
internal fun stopTtsPull() {
    PlaybackPuller.stop()
}
