/*
 * Declares an empty interface with no methods, so implementing it only tags a type.
 */
package co.rendania.translation;

public interface TranslationMarker {
}
