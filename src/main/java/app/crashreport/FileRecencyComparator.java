/*
 * Sorts File objects by modification time, oldest first, with nonexistent files counted as time 0.
 */
package app.crashreport;

import java.io.File;
import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class FileRecencyComparator implements Comparator {

   @Override
   public final int compare(Object first, Object second) {
      return ComparisonsKt.compareValues(((File)first).lastModified(), ((File)second).lastModified());
   }
}
