/*
 * Orders File objects by last-modified time, oldest first; a file that doesn't exist reads as 0
 * and sorts first.
 */
package app.crashreport;

import java.io.File;
import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class FileLastModifiedComparator implements Comparator {
   @Override
   public final int compare(Object first, Object second) {
      File f1 = (File) first;
      File f2 = (File) second;
      return ComparisonsKt.compareValues(f1.lastModified(), f2.lastModified());
   }
}
