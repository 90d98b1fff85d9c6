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
        int n1 = parseNum(a);
        int n2 = parseNum(b);
        return ComparisonsKt.compareValues(n1, n2);
    }

    private int parseNum(String key) {
        String s = StringsKt.removePrefix(key, prefix);
        Integer v = StringsKt.toIntOrNull(s);
        // An unparseable remainder becomes Integer.MAX_VALUE and sorts last. With prefix "ch",
        // "ch2" < "ch10" < "chx", and two unparseable keys compare equal.
        return v == null ? Integer.MAX_VALUE : v;
    }
}
