/*
 * Turns a language pair into offline model paths and readiness checks by delegating to
 * OfflineModelManager. Each entry point first runs the codes through TextNormalizer.normalize, so
 * equivalent inputs resolve to the same directories.
 */
package co.rendania.offlinesdk

import android.content.Context

import app.hash.TextNormalizer

/**
 * 模型路径工具类
 */
object ModelPaths {

    /**
     * 一站式构建 SDK 配置
     *
     * @param context Android Context
     * @param sourceLang 源语言代码（自动归一化）
     * @param targetLang 目标语言代码（自动归一化）
     * @param enableMt 是否启用 MT
     * @param enableTts 是否启用 TTS
     */
    fun buildSdkConfig(
        context: Context,
        sourceLang: String,
        targetLang: String,
        enableMt: Boolean = true,
        enableTts: Boolean = true
    ): SdkConfig {
        // 入口统一归一化
        val src = TextNormalizer.normalize(sourceLang)
        val tgt = TextNormalizer.normalize(targetLang)

        val manager = OfflineModelManager
        // The MT directory depends on both languages, the TTS model only on the target, and the
        // TTS data on neither. Disabled stages get null paths, but both flags are still stored in
        // the config.
        return SdkConfig(
            asrModelDir = manager.getAsrModelDir(context, src).absolutePath,
            mtModelDir = if (enableMt) manager.getMtModelDir(context, src, tgt).absolutePath else null,
            ttsModelDir = if (enableTts) manager.getTtsModelDir(context, tgt).absolutePath else null,
            ttsDataDir = if (enableTts) manager.getTtsDataDir(context).absolutePath else null,
            sourceLang = src,
            targetLang = tgt,
            enableMt = enableMt,
            enableTts = enableTts
        )
    }

    /**
     * 检查当前语言对的模型是否全部可用
     */
    fun isModelReady(
        context: Context,
        sourceLang: String,
        targetLang: String,
        needMt: Boolean = true,
        needTts: Boolean = true
    ): Boolean {
        val src = TextNormalizer.normalize(sourceLang)
        val tgt = TextNormalizer.normalize(targetLang)
        val manager = OfflineModelManager

        // The checks stop at the first missing piece, in this order: ASR, MT, TTS model, TTS data.
        // ASR is always required. For example, needMt=false with needTts=true checks ASR, then the
        // target's TTS model, then the shared TTS data.
        if (!manager.isAsrModelReady(context, src)) return false
        if (needMt && !manager.isMtModelReady(context, src, tgt)) return false
        if (needTts && !manager.isTtsModelReady(context, tgt)) return false
        if (needTts && !manager.isTtsDataReady(context)) return false

        return true
    }

    /**
     * 归一化语言代码
     */
    fun langToCode(lang: String): String = TextNormalizer.normalize(lang)
}
