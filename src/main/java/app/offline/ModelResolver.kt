/*
 * Turns a model package's local file check into either Ready or a Failure carrying a user-facing
 * Chinese message. resolve runs ModelCheck first. Only when that check is not OK does it query the
 * downloader's package state, and it bundles both results into a CheckContext. describe reads that
 * context and lets the download state take priority over the file status when choosing the
 * wording.
 */
package app.offline

import co.rendania.translation.offlinemodel.TmkOfflineModelPackageState
import java.io.File

/**
 * 根据 [ModelCheck] 的检查结果与 [OfflineModelDownloader2.getPackageState] 的下载状态判断模型资源是否就绪。
 */
internal object ModelResolver {

    sealed class ModelResult {
        object Ready : ModelResult()
        data class Failure(val missingPath: String, val description: String, val issue: ModelCheck.CheckContext) : ModelResult()
    }

    /**
     * [rootDir] 用于创建清单存储并查询 SDK 下载状态。
     */
    fun resolve(rootDir: File, pkg: OfflineModelPackage): ModelResult {
        val manifestStore = OfflineManifestStore(rootDir)
        val check = ModelCheck.check(pkg)
        // Returning early skips the manifest-backed state query whenever the files pass the check.
        if (check == ModelCheck.CheckStatus.OK) return ModelResult.Ready

        val sdkState = OfflineModelDownloader2.getPackageState(rootDir, manifestStore, pkg)
        val context = ModelCheck.CheckContext(
            status = check,
            state = sdkState,
            path = pkg.finalDir.absolutePath,
            name = pkg.name,
        )
        return ModelResult.Failure(context.path, describe(context), context)
    }

    fun describe(context: ModelCheck.CheckContext): String {
        val state = context.state
        // Download state wins over the check status: NEED_UPDATE or NOT_DOWNLOADED picks its
        // message no matter why the file check failed.
        if (state == TmkOfflineModelPackageState.NEED_UPDATE) {
            return "模型资源需要更新，请重新下载：${context.name}"
        }
        if (state == TmkOfflineModelPackageState.NOT_DOWNLOADED) {
            return "模型资源未下载完成，请继续下载：${context.name}"
        }
        return when (context.status) {
            ModelCheck.CheckStatus.EMPTY,
            ModelCheck.CheckStatus.MISSING,
            -> "模型目录缺失或为空，请先下载模型：${context.name}"

            ModelCheck.CheckStatus.INCOMPLETE -> "模型资源包不完整，请重新下载：${context.name}"
            ModelCheck.CheckStatus.OK, ModelCheck.CheckStatus.UNUSABLE -> "模型资源不可用：${context.name}"
        }
    }
}
