/*
 * Orders OfflineModelPackage objects by their unnamed flag through a raw Comparator that casts
 * both arguments.
 */
package app.offline;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class PackageReadySortComparator implements Comparator {
    // Packages with the flag set sort before those without it.
    @Override
    public final int compare(Object a, Object b) {
        // Unnamed maps to 0 and others to 1, so two packages with the same flag compare equal.
        return ComparisonsKt.compareValues(
                !((OfflineModelPackage) a).getUnnamed() ? 1 : 0,
                !((OfflineModelPackage) b).getUnnamed() ? 1 : 0);
    }
}
