/*
 * Outcome of applying an offline licence, one constant per TmkOfflineSdk.AuthStatus.
 */
package co.rendania.offlinesdk

import co.rendania.offline.TmkOfflineSdk

enum class OfflineLicenseApplyStatus {
    SUCCESS,
    EMPTY_CONTENT,
    DECRYPT_OR_PARSE_FAILED,
    SIGNATURE_INVALID,
    CLIENT_PACKAGE_OR_DEVICE_MISMATCH,
    MODEL_KEY_EMPTY,
    EXPIRED_OR_NOT_YET_VALID,
    UNSUPPORTED,
    UNAUTHORIZED_SCOPE_OR_MODEL,
    INTERNAL_ERROR,
    UNKNOWN;

    val isSuccess: Boolean
        get() = this == SUCCESS

    /** Short text for diagnosis log lines. */
    val diagnosticSummary: String
        get() = name

    /**
     * The native engine's numeric code for this status (the actual error code of a licence
     * failure): its place in the engine's AuthStatus list, which this enum follows one to one
     * (SUCCESS 0; AuthStatusSwitchMap numbers the same order from 1).
     */
    val code: Int?
        get() = ordinal

    companion object {
        fun fromAuthStatus(status: TmkOfflineSdk.AuthStatus): OfflineLicenseApplyStatus = when (status) {
            TmkOfflineSdk.AuthStatus.SUCCESS -> SUCCESS
            TmkOfflineSdk.AuthStatus.EMPTY_CONTENT -> EMPTY_CONTENT
            TmkOfflineSdk.AuthStatus.DECRYPT_OR_PARSE_FAILED -> DECRYPT_OR_PARSE_FAILED
            TmkOfflineSdk.AuthStatus.SIGNATURE_INVALID -> SIGNATURE_INVALID
            TmkOfflineSdk.AuthStatus.CLIENT_PACKAGE_OR_DEVICE_MISMATCH -> CLIENT_PACKAGE_OR_DEVICE_MISMATCH
            TmkOfflineSdk.AuthStatus.MODEL_KEY_EMPTY -> MODEL_KEY_EMPTY
            TmkOfflineSdk.AuthStatus.EXPIRED_OR_NOT_YET_VALID -> EXPIRED_OR_NOT_YET_VALID
            TmkOfflineSdk.AuthStatus.UNSUPPORTED -> UNSUPPORTED
            TmkOfflineSdk.AuthStatus.UNAUTHORIZED_SCOPE_OR_MODEL -> UNAUTHORIZED_SCOPE_OR_MODEL
            TmkOfflineSdk.AuthStatus.INTERNAL_ERROR -> INTERNAL_ERROR
            TmkOfflineSdk.AuthStatus.UNKNOWN -> UNKNOWN
        }
    }
}
