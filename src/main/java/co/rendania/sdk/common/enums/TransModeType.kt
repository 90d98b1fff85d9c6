/*
 * How a channel's translation runs in the engine: presentation, listening (near or far),
 * one-to-one conversation, or none. Callers read only the constant and its name.
 */
package co.rendania.sdk.common.enums

enum class TransModeType {
    PRESENTATION,
    LISTEN,
    LISTEN_FAR,
    ONE_TO_ONE,
    NONE,
}
