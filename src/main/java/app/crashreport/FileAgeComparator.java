/*
 * Compares two File objects by lastModified ascending, so a missing file, which reads as 0, comes
 * first.
 */
package app.crashreport;

import java.io.File;
import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

/* 根据文件的修改时间进行比较 */
public final class FileAgeComparator implements Comparator {

    @Override
    public final int compare(Object first, Object second) {
        return ComparisonsKt.compareValues(((File)first).lastModified(), ((File)second).lastModified());
    }
}
