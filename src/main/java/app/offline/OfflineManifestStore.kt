/*
 * Keeps a JSON record of installed offline model packages and a base URL in one file under
 * manifestDir, converted to and from the manifest type with Gson. getBaseUrl, recordPackage and
 * setBaseUrl each hold one shared lock around their whole read-modify-write. readManifest and
 * writeManifest take no lock of their own. Any read error yields an empty manifest, so the next
 * write overwrites a corrupt file.
 */
package app.offline

import app.crypto2.StringDecryptor
import co.rendania.translation.offlinemodel.TmkOfflineModelManifest
import co.rendania.translation.offlinemodel.TmkOfflineModelManifestEntry
import com.google.gson.Gson
import java.io.File
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class OfflineManifestStore(private val manifestDir: File) {
    private val gson = Gson()
    private val lock = ReentrantLock()
    private val manifestFile: File = File(
        manifestDir,
        // An empty file name falls back to the name of the manifest type the file holds.
        StringDecryptor.stringFog.decrypt(byteArrayOf(), byteArrayOf()).ifEmpty { TmkOfflineModelManifest::class.java.simpleName }
    )

    /**
     * Returns null only when the file is missing; an unreadable file still yields the default
     * manifest's base URL.
     */
    fun getBaseUrl(): String? = lock.withLock {
        if (manifestFile.exists()) {
            readManifest().baseURL
        } else {
            null
        }
    }

    fun recordPackage(pkg: OfflineModelPackage, baseUrl: String, overwrite: Boolean) = lock.withLock {
        var mf = readManifest()
        // With overwrite false, the stored base URL is kept and the baseUrl argument is ignored.
        mf = mf.copy(baseURL = if (overwrite) baseUrl else mf.baseURL)
        // Adding to the map replaces any earlier entry with the same package name, stamping it
        // with the current time in milliseconds.
        mf = mf.copy(packages = mf.packages + (pkg.name to TmkOfflineModelManifestEntry(pkg.version, System.currentTimeMillis())))
        writeManifest(mf)
    }

    fun setBaseUrl(baseUrl: String) = lock.withLock {
        writeManifest(readManifest().copy(baseURL = baseUrl))
    }

    // Falls back to an empty manifest when the file is missing or cannot be parsed.
    fun readManifest(): TmkOfflineModelManifest {
        return try {
            if (!manifestFile.exists()) return TmkOfflineModelManifest()
            gson.fromJson(manifestFile.readText(), TmkOfflineModelManifest::class.java) ?: TmkOfflineModelManifest()
        } catch (e: Throwable) {
            TmkOfflineModelManifest()
        }
    }

    /**
     * Creates the directory first so the first write works on a fresh install; the whole file is
     * rewritten each time.
     */
    fun writeManifest(manifest: TmkOfflineModelManifest) {
        manifestDir.mkdirs()
        manifestFile.writeText(gson.toJson(manifest))
    }
}
