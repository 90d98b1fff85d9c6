/*
 * Callback extending SdkCallback that receives translated text with its session, chunk, final-flag
 * and sentence-state markers.
 */
package co.rendania.offlinesdk

interface SdkMtSentenceStateCallback : SdkCallback {
    fun onMtResult(
        text: String,
        isLast: Boolean,
        sessionId: Int,
        chunkId: Int,
        sentenceState: OfflineMtSentenceState,
    )
}
