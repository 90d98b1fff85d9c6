/*
 * Implements SessionController by sending each call to one of two ChannelController members:
 * lifecycle, flag and volume calls go to the object from telemetryConfig.buildTelemetry(), while route,
 * language, message and config calls go to traceSession. The adapter keeps no state of its own,
 * and resume and unmute do nothing.
 */
package app.translation.channel

import app.crypto2.StringDecryptor
import app.session2.SessionController

/**
 * 会话控制接口的实现：把调用转发到引擎的事件队列与会话回调。
 */
internal class ChannelListenerAdapter(
    private val engine: ChannelController
) : SessionController {

    override fun reset() {
        engine.telemetryConfig.buildTelemetry().reset()
    }

    override fun pause() {
        engine.telemetryConfig.buildTelemetry().markSubscribeStart()
    }

    override fun flush() {
        engine.telemetryConfig.buildTelemetry().recordSubscribe(true)
    }

    override fun close() {
        engine.telemetryConfig.buildTelemetry().recordSubscribe(false)
    }

    override fun finishSession(traceId: String, route: String) {
        // finishSession is the only method that touches both the trace session and the listener: it
        // finishes the session first, then passes a string decoded at run time and the same id to
        // the listener; a null listener skips only that notification.
        engine.traceSession.finishSession(traceId)
        engine.listener?.onEvent(StringDecryptor.stringFog.decrypt(byteArrayOf(-119, -34, 99, -26, -8, 72, 26, 50, -103, -53, 100, -40, -54, 95, 11, 48, -104, -61, 102, -36, -15), byteArrayOf(-3, -86, 16, -71, -107, 45, 110, 83)), traceId)
    }

    override fun failSession(traceId: String, route: String) {
        engine.traceSession.failSession(traceId)
    }

    override fun replaceRoute(sourceLanguage: String, targetLanguage: String) {
        engine.traceSession.setLanguages(sourceLanguage, targetLanguage)
    }

    override fun setVolume(requestCount: Int, requestChars: Int) {
        engine.telemetryConfig.buildTelemetry().trackStatus(requestCount, requestChars)
    }

    override fun start() {
        engine.telemetryConfig.buildTelemetry().markJoinRoomStart()
    }

    override fun resume() {
        // 无操作
    }

    override fun stop() {
        engine.telemetryConfig.buildTelemetry().recordJoinRoom(true)
    }

    override fun mute() {
        engine.telemetryConfig.buildTelemetry().recordJoinRoom(false)
    }

    override fun unmute() {
        // 无操作
    }

    override fun markSegmentStart(traceId: String, route: String) {
        engine.traceSession.markSegmentStart(traceId)
    }

    override fun setLanguage(userToken: String) {
        // setLanguage and setToken share recordEvent: here the token is the second argument, with
        // null first and flag true, whereas setToken passes its offset first with flag false.
        engine.telemetryConfig.buildTelemetry().recordDialogCreated(null, userToken, true)
    }

    override fun setToken(offset: String) {
        engine.telemetryConfig.buildTelemetry().recordDialogCreated(offset, "", false)
    }

    override fun markSegmentEnd(traceId: String, route: String) {
        engine.traceSession.markSegmentEnd(traceId)
    }
}
