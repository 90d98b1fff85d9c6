/*
 * Category of an SDK error descriptor; DEFAULT is the one a code without its own entry gets.
 */
package app.registry

enum class SdkErrorCategory {
    DEFAULT
}
