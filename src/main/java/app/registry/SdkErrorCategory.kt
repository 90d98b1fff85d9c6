/*
 * Category of an SDK error descriptor: the ErrorCodes section a code stands in. DEFAULT is the one
 * a code without its own entry gets, and UNKNOWN_ERROR's, which stands in no section.
 */
package app.registry

enum class SdkErrorCategory {
    DEFAULT,
    /** SDK 通用错误 (2001xxx) */
    SDK,
    /** 网络相关错误 (2002xxx) */
    NETWORK,
    /** 通用错误：状态、部件 (2003xxx) */
    GENERAL,
    /** RTC 错误 */
    RTC
}
