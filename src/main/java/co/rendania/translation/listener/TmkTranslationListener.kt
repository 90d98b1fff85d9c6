/*
 * Implemented by the app for one channel: recognised and translated text arrive as Result objects
 * with a final flag, TTS audio as bytes with an offset, and errors, named events and state
 * snapshots come separately.
 */
package co.rendania.translation.listener

import co.rendania.translation.core.AbstractChannelEngine
import co.rendania.translation.model.Result
import co.rendania.translation.model.TmkTranslationChannelStateSnapshot

/** Results, TTS audio, errors, events and state changes of a translation channel. */
interface TmkTranslationListener {
    fun onRecognized(engine: AbstractChannelEngine?, result: Result?, isFinal: Boolean)
    fun onTranslate(engine: AbstractChannelEngine?, result: Result?, isFinal: Boolean)
    fun onAudioDataReceive(engine: AbstractChannelEngine?, result: Result?, audioData: ByteArray, audioOffsetMs: Int)
    fun onError(errorCode: Int, errorMessage: String)
    fun onEvent(eventName: String, payload: Any?)
    /**
     * In ChannelRulesTest, ChannelStateMachine delivers these on the main looper and skips a
     * repeated or stale state.
     */
    fun onStateChanged(engine: AbstractChannelEngine?, snapshot: TmkTranslationChannelStateSnapshot)
}
