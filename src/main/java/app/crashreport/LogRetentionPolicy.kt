/*
 * Picks the log files to delete for a diagnosis level: by count for ESSENTIAL, and by age against
 * nowMs otherwise.
 */
package app.crashreport

import co.rendania.translation.config.TmkDiagnosisLevel
import java.io.File
import java.util.concurrent.TimeUnit

internal object LogRetentionPolicy {

    fun selectFilesToDelete(
        level: TmkDiagnosisLevel,
        files: List<File>,
        nowMs: Long
    ): List<File> {
        val sorted = files.sortedWith(FileLastModifiedComparator())
        return when (level) {
            // Keeps the last ten files in comparator order, so ten or fewer files yields an empty
            // list.
            TmkDiagnosisLevel.ESSENTIAL -> sorted.dropLast(10)
            TmkDiagnosisLevel.DIAGNOSTIC -> {
                // A nowMs of 1,000,000,000 gives a cutoff of 827,200,000, and a file modified
                // exactly then is kept.
                val cutoff = nowMs - TimeUnit.DAYS.toMillis(2)
                sorted.filter { it.lastModified() < cutoff }
            }
            TmkDiagnosisLevel.TRACE -> {
                val cutoff = nowMs - TimeUnit.DAYS.toMillis(4)
                sorted.filter { it.lastModified() < cutoff }
            }
        }
    }
}
