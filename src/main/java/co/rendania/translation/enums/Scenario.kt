package co.rendania.translation.enums

/** Channel scenario: how speakers and listeners share the room. */
enum class Scenario {
    ONE_TO_ONE,
    PRESENTATION,
    LISTEN,
    LISTEN_FAR,
    ONE_TO_MANY,
    OFFLINE,
}
