package co.rendania.translation.enums

/** Online recognize engine; [apiValue] is the value sent to the service. */
enum class TmkOnlineRecognizeEngine(val apiValue: String) {
    DEFAULT("default"),
    END_TO_END("end_to_end"),
}
