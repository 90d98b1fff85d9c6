package co.rendania.translation.enums

/** Kind of engine behind a channel. */
enum class EngineType {
    ONLINE,
    OFFLINE,
}
