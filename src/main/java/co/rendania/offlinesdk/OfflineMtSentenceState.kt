/*
 * State of a translated sentence handed to SdkMtSentenceStateCallback.
 */
package co.rendania.offlinesdk

enum class OfflineMtSentenceState {
    STABLE,
}
