package co.rendania.translation.enums

/** Sensitive-word redaction of a room; [value] is sent to the service. */
enum class TmkSensitiveWordRedactionOption(val value: Boolean) {
    ENABLED(true),
}
