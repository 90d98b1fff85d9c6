package app.crashreport;

import android.app.ApplicationExitInfo;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

/**
 * Orders ApplicationExitInfo records by timestamp in ascending order, so the earliest recorded
 * process exit sorts first.
 */
public final class ExitInfoTimestampComparator implements Comparator {
   @Override
   public final int compare(Object first, Object second) {
      // Both arguments must be ApplicationExitInfo, or the cast throws ClassCastException.
      return ComparisonsKt.compareValues(((ApplicationExitInfo) first).getTimestamp(), ((ApplicationExitInfo) second).getTimestamp());
   }
}
