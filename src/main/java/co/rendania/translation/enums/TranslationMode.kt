package co.rendania.translation.enums

/** How a channel translates: through the service, the native offline engine, or both. */
enum class TranslationMode {
    ONLINE,
    OFFLINE,
    OFFLINE_AUDIO,
    MIX,
    AUTO,
}
