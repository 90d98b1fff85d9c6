package app.diagnosis2

import kotlinx.coroutines.CoroutineScope

/** Coroutine body that loads the payload for [key] on [sink]. */
internal fun payloadLoadBlock(sink: AudioSink, key: String): suspend CoroutineScope.() -> Unit = {
    sink.loadPayload(key)
}
