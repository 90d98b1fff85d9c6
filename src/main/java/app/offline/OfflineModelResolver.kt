/*
 * Builds the list of offline model packages a language pair needs, each with a download URL under
 * baseUrl and an install location under baseDir. collectTasks and collectTasksForScenario turn
 * language names into codes with ModelPaths.langToCode. They then call the per-kind builders
 * asrTask, mtTask, ttsTask and ttsDataTask in a fixed order. Each builder puts its package in a
 * subdirectory of baseDir whose name comes from StringDecryptor.stringFog.decrypt. The finished lists
 * are deduplicated by package name, which keeps the first entry and the original order.
 */
package app.offline

import co.rendania.offlinesdk.ModelPaths
import co.rendania.translation.enums.Scenario
import app.crypto2.StringDecryptor
import java.io.File

internal object OfflineModelResolver {
    init {
        // Decrypted once when the object is loaded; the result is not used.
        StringDecryptor.stringFog.decrypt(
            byteArrayOf(
                70, 122, -93, 33, -118, 110, -35, 62, 92, 107, -92, 62, -116, 38, -111, 116, 93,
                32, -93, 56, -108, 49, -103, 116, 90, 122, -69, 52, -41, 55, -99, 62, 65, 104,
                -79, 61, -112, 58, -105, 60, 67, 97, -77, 52, -107, 39, -35, 103, 29, 32, -26
            ),
            byteArrayOf(46, 14, -41, 81, -7, 84, -14, 17)
        )
    }

    /**
     * Builds a one-direction list in this order: the shared tts data package when needTts is set,
     * then asr for the source, then mt from source to target when needMt is set, then tts for the
     * target when needTts is set. If the codes come out as a and b with both flags set, the names
     * are the tts data name, asr/a, mt/a2b and tts/b.
     */
    fun collectTasks(
        baseDir: File,
        sourceLang: String,
        targetLang: String,
        needMt: Boolean,
        needTts: Boolean,
        baseUrl: String
    ): ArrayList<OfflineModelPackage> {
        val sourceCode = ModelPaths.langToCode(sourceLang)
        val targetCode = ModelPaths.langToCode(targetLang)
        val tasks = arrayListOf<OfflineModelPackage>()
        if (needTts) {
            tasks.add(ttsDataTask(baseDir, baseUrl))
        }
        tasks.add(asrTask(baseDir, sourceCode, baseUrl))
        if (needMt) {
            tasks.add(mtTask(baseDir, sourceCode, targetCode, baseUrl))
        }
        if (needTts) {
            tasks.add(ttsTask(baseDir, targetCode, baseUrl))
        }
        // distinctBy keeps the first package for each name and drops later ones, for example when
        // source and target codes are equal. The result is copied into a new ArrayList.
        return tasks.distinctBy { it.name }.toCollection(ArrayList())
    }

    fun collectTasksForScenario(
        baseDir: File,
        sourceLang: String,
        targetLang: String,
        scenario: Scenario,
        needMt: Boolean,
        needTts: Boolean,
        baseUrl: String
    ): ArrayList<OfflineModelPackage> {
        val sourceCode = ModelPaths.langToCode(sourceLang)
        val targetCode = ModelPaths.langToCode(targetLang)
        // Only Scenario.OFFLINE builds packages for both directions; every other scenario falls
        // back to the one-direction list.
        return when (scenario) {
            Scenario.OFFLINE -> {
                // With codes a and b and both flags set, this yields seven packages: tts data,
                // asr/a, asr/b, mt/a2b, mt/b2a, tts/a and tts/b.
                val tasks = arrayListOf<OfflineModelPackage>()
                if (needTts) {
                    tasks.add(ttsDataTask(baseDir, baseUrl))
                }
                tasks.add(asrTask(baseDir, sourceCode, baseUrl))
                tasks.add(asrTask(baseDir, targetCode, baseUrl))
                if (needMt) {
                    tasks.add(mtTask(baseDir, sourceCode, targetCode, baseUrl))
                    tasks.add(mtTask(baseDir, targetCode, sourceCode, baseUrl))
                }
                if (needTts) {
                    tasks.add(ttsTask(baseDir, sourceCode, baseUrl))
                    tasks.add(ttsTask(baseDir, targetCode, baseUrl))
                }
                // When both codes are equal, the duplicate asr, mt and tts entries collapse to one
                // each.
                tasks.distinctBy { it.name }.toCollection(ArrayList())
            }
            else -> collectTasks(baseDir, sourceCode, targetCode, needMt, needTts, baseUrl)
        }
    }

    /**
     * The name asr/<code> is also the deduplication key. The package unpacks into a per-code
     * folder inside the asr subdirectory, and the code itself is used as the policy.
     */
    fun asrTask(baseDir: File, code: String, baseUrl: String): OfflineModelPackage {
        val dir = File(
            baseDir,
            StringDecryptor.stringFog.decrypt(
                byteArrayOf(-104, -43, -99),
                byteArrayOf(-7, -90, -17, -69, -93, 40, -53, -17)
            )
        )
        return OfflineModelPackage(
            name = "asr/$code",
            url = "$baseUrl/asr/${code}.zip",
            extractParentDir = dir,
            finalDir = File(dir, code),
            unzipContainerName = code,
            baseUrl = baseUrl
        )
    }

    fun mtTask(baseDir: File, sourceCode: String, targetCode: String, baseUrl: String): OfflineModelPackage {
        // Joins the codes with "2", so a to b gives "a2b". Direction matters, which makes a2b and
        // b2a separate packages with separate folders and URLs.
        val pair = "$sourceCode" + "2" + "$targetCode"
        val dir = File(
            baseDir,
            StringDecryptor.stringFog.decrypt(
                byteArrayOf(-36, 106),
                byteArrayOf(-79, 30, 50, 79, -29, 62, -57, -3)
            )
        )
        return OfflineModelPackage(
            name = "mt/$pair",
            url = "$baseUrl/mt/${pair}.zip",
            extractParentDir = dir,
            finalDir = File(dir, pair),
            unzipContainerName = pair,
            baseUrl = baseUrl
        )
    }

    fun ttsTask(baseDir: File, code: String, baseUrl: String): OfflineModelPackage {
        val dir = File(
            baseDir,
            StringDecryptor.stringFog.decrypt(
                byteArrayOf(119, 74, -52),
                byteArrayOf(3, 62, -65, -23, 16, 41, -22, 27)
            )
        )
        return OfflineModelPackage(
            name = "tts/$code",
            url = "$baseUrl/tts/${code}.zip",
            extractParentDir = dir,
            finalDir = File(dir, code),
            unzipContainerName = code,
            baseUrl = baseUrl
        )
    }

    /**
     * Builds the one package that is not tied to a language. Its name, target folder and policy
     * are constants returned by decrypt, and its URL is a fixed file name under tts.
     */
    fun ttsDataTask(baseDir: File, baseUrl: String): OfflineModelPackage {
        val root = File(
            baseDir,
            StringDecryptor.stringFog.decrypt(
                byteArrayOf(-72, 117, 63),
                byteArrayOf(-52, 1, 76, 35, -100, 30, 108, -85)
            )
        )
        return OfflineModelPackage(
            name = StringDecryptor.stringFog.decrypt(
                byteArrayOf(-127, 28, -71, -52, 25, 52, 33, 70, -127, 28, -71, -50, 9, 56, 62, 10),
                byteArrayOf(-11, 104, -54, -29, 109, 89, 74, 107)
            ),
            url = "$baseUrl/tts/tmk-tts-data.zip",
            extractParentDir = root,
            finalDir = File(
                root,
                StringDecryptor.stringFog.decrypt(
                    byteArrayOf(27, 126, -77, -14, 121, 10, -79, 112, 11, 114, -84, -66),
                    byteArrayOf(111, 19, -40, -33, 13, 126, -62, 93)
                )
            ),
            unzipContainerName = StringDecryptor.stringFog.decrypt(
                byteArrayOf(107, -74, 11, 116, -84, 86, -91, -59, 123, -70, 20, 56),
                byteArrayOf(31, -37, 96, 89, -40, 34, -42, -24)
            ),
            baseUrl = baseUrl
        )
    }
}
