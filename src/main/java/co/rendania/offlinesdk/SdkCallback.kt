/*
 * Results of the offline pipeline: recognised text per chunk, and its translation.
 */
package co.rendania.offlinesdk

interface SdkCallback {
    fun onAsrResult(text: String, isFinal: Boolean, chunkId: Int)

    fun onMtResult(text: String, isLast: Boolean, sessionId: Int, chunkId: Int)
}
