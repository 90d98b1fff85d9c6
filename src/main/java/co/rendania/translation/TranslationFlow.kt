package co.rendania.translation

/** Holder of the translation flow states that TranslationStateSwitchMap maps to branches. */
class TranslationFlow private constructor() {
    /** The states the switch map names; nothing else in the tree uses them. */
    enum class State {
        SECOND,
        THIRD,
    }
}
