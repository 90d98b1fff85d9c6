/*
 * Routes SessionController callbacks into TranslationChannelEngine. Lifecycle, volume and mute
 * calls go to the telemetry object that engine.telemetryConfig builds, and each call builds it again
 * instead of keeping one. Route calls look up the trace session for the given route and pass it the
 * traceId. replaceRoute writes the two languages into both halves of engine.traceSessions.
 */
package app.translation.channel

import app.crypto2.StringDecryptor
import app.session2.SessionController

internal class ChannelListenerBridge(
    private val engine: TranslationChannelEngine,
) : SessionController {
    override fun start() {
        engine.telemetryConfig.buildTelemetry().reset()
    }

    override fun resume() {
        engine.telemetryConfig.buildTelemetry().markJoinRoomStart()
    }

    override fun pause() {}

    override fun stop() {
        engine.telemetryConfig.buildTelemetry().recordJoinRoom(true)
    }

    override fun setToken(token: String) {
        // setToken and setLanguage share recordEvent: the first passes only a token with true, the
        // second only languages with false.
        engine.telemetryConfig.buildTelemetry().recordDialogCreated(null, token, true)
    }

    override fun setLanguage(languages: String) {
        engine.telemetryConfig.buildTelemetry().recordDialogCreated(languages, "", false)
    }

    override fun mute() {
        engine.telemetryConfig.buildTelemetry().recordJoinRoom(false)
    }

    override fun unmute() {
        engine.telemetryConfig.buildTelemetry().markSubscribeStart()
    }

    override fun setVolume(left: Int, right: Int) {
        engine.telemetryConfig.buildTelemetry().trackStatus(left, right)
    }

    override fun finishSession(traceId: String, route: String) {
        // If no trace session matches the route, the safe call skips finishSession, but the event below
        // is still sent to the callback with traceId.
        engine.traceSessionForRoute(route)?.finishSession(traceId)
        engine.callback?.onEvent(
            StringDecryptor.stringFog.decrypt(
                byteArrayOf(-79, 5, 9, -83, -122, -77, -1, 82, -95, 16, 14, -109, -76, -92, -18, 80, -96, 24, 12, -105, -113),
                byteArrayOf(-59, 113, 122, -14, -21, -42, -117, 51),
            ),
            traceId,
        )
    }

    override fun failSession(traceId: String, route: String) {
        engine.traceSessionForRoute(route)?.failSession(traceId)
    }

    override fun replaceRoute(sourceLanguage: String, targetLanguage: String) {
        // The two halves get the strings in swapped order: source "a" and target "b" give ("a","b") in
        // the first half and ("b","a") in the second.
        engine.traceSessions.component1().setLanguages(sourceLanguage, targetLanguage)
        engine.traceSessions.component2().setLanguages(targetLanguage, sourceLanguage)
    }

    override fun markSegmentEnd(traceId: String, route: String) {
        // markSegmentEnd ends a segment, while markSegmentStart below starts one, on the same per-route
        // trace session.
        engine.traceSessionForRoute(route)?.markSegmentEnd(traceId)
    }

    override fun markSegmentStart(traceId: String, route: String) {
        engine.traceSessionForRoute(route)?.markSegmentStart(traceId)
    }

    override fun flush() {
        engine.telemetryConfig.buildTelemetry().recordSubscribe(true)
    }

    override fun reset() {
        engine.telemetryConfig.buildTelemetry().recordSubscribe(false)
    }

    override fun close() {}
}
