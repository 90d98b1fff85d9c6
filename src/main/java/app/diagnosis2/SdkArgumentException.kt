/*
 * Signals an invalid argument while keeping the IllegalArgumentException type for callers.
 */
package app.diagnosis2

class SdkArgumentException(message: String) : IllegalArgumentException(message)
