package co.rendania.translation

/** Which authorisation checks a verify call runs. */
enum class TmkAuthVerifyMode {
    DEFAULT,
    ONLINE,
    OFFLINE,
    ALL,
}
