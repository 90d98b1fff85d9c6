/*
 * Suspending call passing a key and callback to session.requestWithCallback, returning its result.
 */
package app.diagnosis2

internal class StringCallContinuation(
    private val session: AudioSink
) {
    suspend operator fun invoke(key: String, callback: (Any?) -> Unit): Any? =
        session.requestWithCallback(key, callback)
}
