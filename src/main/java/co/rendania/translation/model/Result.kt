/*
 * Immutable value passed from engines to listeners: the payload in data (text or other), a final
 * flag in isLast, source and target codes, and extras such as the speaker's channel label set by
 * the offline engine, which uses its bubble id as sessionId. Only Builder can make one.
 */
package co.rendania.translation.model

/**
 * One result handed to the app: recognised text, a translation, TTS audio details or the outcome of
 * an action. Built with [Builder].
 */
class Result private constructor(
    val sessionId: String?,
    val isLast: Boolean,
    val data: Any?,
    val extraData: Map<String, Any?>?,
    val srcCode: String?,
    val dstCode: String?,
) {
    override fun toString(): String =
        "Result(sessionId=$sessionId, isLast=$isLast, data=$data, extraData=$extraData, srcCode=$srcCode, dstCode=$dstCode)"

    /**
     * Each setter returns the same builder, so calls chain; fields never set stay null and isLast
     * stays false. Every build makes a new Result from the current values, so setters called later
     * don't change Results already built.
     */
    class Builder {
        private var sessionId: String? = null
        private var isLast: Boolean = false
        private var data: Any? = null
        private var extraData: Map<String, Any?>? = null
        private var srcCode: String? = null
        private var dstCode: String? = null

        fun setSessionId(sessionId: String?): Builder = apply { this.sessionId = sessionId }
        fun setIsLast(isLast: Boolean): Builder = apply { this.isLast = isLast }
        fun setData(data: Any?): Builder = apply { this.data = data }
        fun setExtraData(extraData: Map<String, Any?>?): Builder = apply { this.extraData = extraData }
        fun setSrcCode(srcCode: String?): Builder = apply { this.srcCode = srcCode }
        fun setDstCode(dstCode: String?): Builder = apply { this.dstCode = dstCode }
        fun build(): Result = Result(sessionId, isLast, data, extraData, srcCode, dstCode)
    }
}
