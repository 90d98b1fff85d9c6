/*
 * Routes SessionController callbacks into TranslationChannelEngine. Lifecycle, volume and mute
 * calls go to the telemetry object that engine.eventBuffer builds, and each call builds it again
 * instead of keeping one. Route calls look up the engine for the given route and pass it the
 * traceId. replaceRoute writes the key and route into both halves of engine.cachedPair.
 */
package app.translation.channel

import app.crypto2.StringDecryptor
import app.session2.SessionController

internal class ChannelListenerBridge(
    private val engine: TranslationChannelEngine,
) : SessionController {
    override fun start() {
        engine.eventBuffer.buildTelemetry().reset()
    }

    override fun resume() {
        engine.eventBuffer.buildTelemetry().markFirstSeen()
    }

    override fun pause() {
        engine.eventBuffer.javaClass
    }

    override fun stop() {
        engine.eventBuffer.buildTelemetry().recordJoinRoom(true)
    }

    override fun setToken(token: String) {
        // setToken and setLanguage share recordEvent: the first passes only a token with true, the
        // second only languages with false.
        engine.eventBuffer.buildTelemetry().recordDialogCreated(null, token, true)
    }

    override fun setLanguage(languages: String) {
        engine.eventBuffer.buildTelemetry().recordDialogCreated(languages, "", false)
    }

    override fun mute() {
        engine.eventBuffer.buildTelemetry().recordJoinRoom(false)
    }

    override fun unmute() {
        engine.eventBuffer.buildTelemetry().markLastSeen()
    }

    override fun setVolume(left: Int, right: Int) {
        engine.eventBuffer.buildTelemetry().trackStatus(left, right)
    }

    override fun finishSession(traceId: String, route: String) {
        TranslationChannelEngine.LOG_TAG
        // If no engine matches the route, the safe call skips finishSession, but the event below
        // is still sent to the callback with traceId.
        engine.getEngineForChannel(route)?.finishSession(traceId)
        engine.callback?.onEvent(
            StringDecryptor.stringFog.decrypt(
                byteArrayOf(-79, 5, 9, -83, -122, -77, -1, 82, -95, 16, 14, -109, -76, -92, -18, 80, -96, 24, 12, -105, -113),
                byteArrayOf(-59, 113, 122, -14, -21, -42, -117, 51),
            ),
            traceId,
        )
    }

    override fun failSession(traceId: String, route: String) {
        TranslationChannelEngine.LOG_TAG
        engine.getEngineForChannel(route)?.failSession(traceId)
    }

    override fun replaceRoute(channelKey: String, route: String) {
        // The two halves get the strings in swapped order: key "a" and route "b" give ("a","b") in
        // the first half and ("b","a") in the second.
        engine.cachedPair.component1().setLanguages(channelKey, route)
        engine.cachedPair.component2().setLanguages(route, channelKey)
    }

    override fun markSegmentEnd(traceId: String, route: String) {
        TranslationChannelEngine.LOG_TAG
        // markSegmentEnd ends a segment, while markSegmentStart below starts one, on the same per-route
        // engine.
        engine.getEngineForChannel(route)?.markSegmentEnd(traceId)
    }

    override fun markSegmentStart(traceId: String, route: String) {
        TranslationChannelEngine.LOG_TAG
        engine.getEngineForChannel(route)?.markSegmentStart(traceId)
    }

    override fun flush() {
        engine.eventBuffer.buildTelemetry().recordSubscribe(true)
    }

    override fun reset() {
        engine.eventBuffer.buildTelemetry().recordSubscribe(false)
    }

    override fun close() {
        engine.eventBuffer.javaClass
    }
}
