package co.rendania.translation.enums

/** Online translate engine; [apiValue] is the value sent to the service. */
enum class TmkOnlineTranslateEngine(val apiValue: String) {
    AUTOMATIC("automatic"),
}
