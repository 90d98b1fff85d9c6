/*
 * The kinds of RTM result messages, by the wire value of their kind field. SPEECH carries the
 * recognised and translated text of a segment (SpeechKind START/END), FINAL_SPEECH its final text,
 * BUBBLE_END closes a bubble, SESSION_END ends the session, LANGUAGE ends a trace.
 */
package app.message

enum class MessageKind(val value: String) {
    SPEECH("speech"),
    FINAL_SPEECH("final_speech"),
    BUBBLE_END("bubble_end"),
    SESSION_END("session_end"),
    LANGUAGE("language");

    companion object {
        /** Kinds whose data is a whole SpeechMessage of the channel. */
        fun isChannelKind(kind: String): Boolean = kind == FINAL_SPEECH.value

        fun isKnown(kind: String): Boolean = entries.any { it.value == kind }
    }
}
