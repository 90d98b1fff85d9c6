/*
 * Describes what an applied offline license grants, from SDK status and language pairs to expiry
 * and file path, all of which isUsable checks together.
 */
package co.rendania.translation.auth.license

import co.rendania.offlinesdk.OfflineLicenseApplyStatus
import java.io.File

data class OfflineCapability(
    /** Status returned by the offline SDK when applying the license. */
    val authStatus: OfflineLicenseApplyStatus,
    val languagePairs: Set<OfflineLanguagePair> = emptySet(),
    val includedModelIds: Set<String> = emptySet(),
    val expiresAtEpochSec: Long?,
    val modelBundleVersion: String?,
    val licenseId: String? = null,
    val licenseFilePath: String,
    val failureReason: String? = null,
) {
    /** True when the license was applied, its file exists and it has not expired. */
    val isUsable: Boolean
        get() {
            // Rechecked on every read in whole epoch seconds with a strict comparison, so expiry
            // 1000 passes at 999_500 ms but fails at 1_000_000 ms, and null never expires.
            val notExpired = expiresAtEpochSec == null || expiresAtEpochSec > System.currentTimeMillis() / 1_000L
            return authStatus.isSuccess && File(licenseFilePath).exists() && notExpired
        }
}
