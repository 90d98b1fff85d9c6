/*
 * Wire values of the bubble field of a session message.
 */
package app.message

enum class BubbleKind(val value: String) {
    END("end"),
}
