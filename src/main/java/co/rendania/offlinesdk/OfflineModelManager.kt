/*
 * Where the offline model packages of a language live on the device, and whether each is ready:
 * ASR per language, MT per language pair, TTS model per language, and the shared TTS data.
 */
package co.rendania.offlinesdk

import android.content.Context
import java.io.File

object OfflineModelManager {
    /** Progress of one model package download. */
    interface DownloadCallback {
        fun onProgress(packageKey: String, downloaded: Long, total: Long)
    }

    fun getAsrModelDir(context: Context, lang: String): File =
        TODO("#6: directory of the installed ASR model package")

    fun getMtModelDir(context: Context, sourceLang: String, targetLang: String): File =
        TODO("#6: directory of the installed MT model package")

    fun getTtsModelDir(context: Context, lang: String): File =
        TODO("#6: directory of the installed TTS model package")

    fun getTtsDataDir(context: Context): File =
        TODO("#6: directory of the installed TTS data package")

    fun isAsrModelReady(context: Context, lang: String): Boolean =
        TODO("#6: check the installed ASR model package")

    fun isMtModelReady(context: Context, sourceLang: String, targetLang: String): Boolean =
        TODO("#6: check the installed MT model package")

    fun isTtsModelReady(context: Context, lang: String): Boolean =
        TODO("#6: check the installed TTS model package")

    fun isTtsDataReady(context: Context): Boolean =
        TODO("#6: check the installed TTS data package")
}
