/*
 * Compares File objects by lastModified ascending, so sorting puts the most recently modified file
 * last.
 */
package app.crashreport;

import java.io.File;
import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class FileModifiedTimeComparator implements Comparator {

   @Override
   public final int compare(Object first, Object second) {
      File f1 = (File) first;
      File f2 = (File) second;
      return ComparisonsKt.compareValues(f1.lastModified(), f2.lastModified());
   }
}
