/*
 * Wire values of a speech message's kind: the start or the end of a segment.
 */
package app.message

enum class SpeechKind(val value: String) {
    START("start"),
    END("end"),
}
