/*
 * Orders strings by the integer left after stripping a fixed prefix, using Kotlin helpers for the
 * strip, parse and comparison.
 */
package app.translation.channel;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;
import kotlin.text.StringsKt;

/** 按去掉前缀后的数字升序比较，无法解析为数字的排在最后 */
public final class PrefixNumberComparator implements Comparator<String> {
    public final String prefix;

    public PrefixNumberComparator(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public int compare(String a, String b) {
        int aNumber = parseNum(a);
        int bNumber = parseNum(b);
        return ComparisonsKt.compareValues(aNumber, bNumber);
    }

    private int parseNum(String key) {
        String rest = StringsKt.removePrefix(key, prefix);
        Integer number = StringsKt.toIntOrNull(rest);
        // An unparseable remainder becomes Integer.MAX_VALUE and sorts last. With prefix "ch",
        // "ch2" < "ch10" < "chx", and two unparseable keys compare equal.
        return number == null ? Integer.MAX_VALUE : number;
    }
}
