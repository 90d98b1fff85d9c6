/*
 * Records the resumed result, sets the sign bit of label, then delegates to owner.fetchConfig with
 * a null argument.
 */
package app.diagnosis2

class UrlConfigContinuation(
    private val owner: AudioSink,
) {
    private var label = 0
    private var result: Any? = null
    private var config: AudioSink? = null
    private var url: String? = null

    suspend fun invokeSuspend(result: Any?): Any? {
        this.result = result
        this.label = label or Int.MIN_VALUE
        return owner.fetchConfig(null)
    }
}
