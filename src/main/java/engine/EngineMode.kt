/*
 * Mode of the engine that app.crypto2.TranslationModeSwitchMap numbers; the tree names only these
 * four constants.
 */
package engine

enum class EngineMode {
    THIRD,
    FOURTH,
    FIFTH,
    SIXTH,
}
