/*
 * Orders map entries whose keys are Thread objects by thread name ascending; a non-Thread key
 * throws ClassCastException.
 */
package app.crashreport;

import java.util.Comparator;
import java.util.Map;

import kotlin.comparisons.ComparisonsKt;

public final class ThreadNameComparator implements Comparator {
   @Override
   public final int compare(Object first, Object second) {
      return ComparisonsKt.compareValues(((Thread)((Map.Entry)first).getKey()).getName(), ((Thread)((Map.Entry)second).getKey()).getName());
   }
}
