/*
 * Checks the files of an offline model package: check looks at an installed package's final
 * folder (requiresMic unless the package is the unnamed one), checkDirectory at any folder that
 * should hold a package's files, and isInstalled tells whether the final folder passes.
 * CheckContext carries a failed check together with the package's download state.
 */
package app.offline

import co.rendania.translation.offlinemodel.TmkOfflineModelPackageState
import java.io.File

internal object ModelCheck {

    enum class CheckStatus {
        OK,
        EMPTY,
        MISSING,
        INCOMPLETE,
        UNUSABLE,
    }

    data class CheckContext(
        val status: CheckStatus,
        val state: TmkOfflineModelPackageState?,
        val path: String,
        val name: String,
    )

    fun check(pkg: OfflineModelPackage): CheckStatus = checkDirectory(pkg.finalDir, requiresMic = !pkg.unnamed)

    fun isInstalled(pkg: OfflineModelPackage): Boolean = check(pkg) == CheckStatus.OK

    fun checkDirectory(dir: File, requiresMic: Boolean): CheckStatus {
        if (!dir.isDirectory) return CheckStatus.MISSING
        if (dir.listFiles().isNullOrEmpty()) return CheckStatus.EMPTY
        // No model file is named here: an empty file is left from an unfinished unpack or copy;
        // every file must be readable, and a package that requiresMic must hold at least one.
        val files = dir.walkTopDown().filter(File::isFile).toList()
        if (files.any { it.length() == 0L }) return CheckStatus.INCOMPLETE
        if (files.any { !it.canRead() } || (requiresMic && files.isEmpty())) return CheckStatus.UNUSABLE
        return CheckStatus.OK
    }
}
