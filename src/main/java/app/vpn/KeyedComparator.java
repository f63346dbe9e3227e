/*
 * Compares two kotlin Pairs by their second element, chosen by kind. Kinds 1 and 2 sort Long
 * seconds in ascending order. Kind 0 and any other kind sort Boolean seconds with true first.
 */
package app.vpn;

import java.util.Comparator;

import kotlin.Pair;
import kotlin.comparisons.ComparisonsKt;

public final class KeyedComparator implements Comparator {
    public final int kind;

    public KeyedComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object left, Object right) {
        switch (this.kind) {
            case 0:
                // The arguments are swapped, so true comes before false. compareValues ranks null
                // lowest, so with the swap a null second sorts after both true and false.
                return ComparisonsKt.compareValues((Boolean) ((Pair) right).getSecond(), (Boolean) ((Pair) left).getSecond());
            case 1:
                return ComparisonsKt.compareValues((Long) ((Pair) left).getSecond(), (Long) ((Pair) right).getSecond());
            case 2:
                return ComparisonsKt.compareValues((Long) ((Pair) left).getSecond(), (Long) ((Pair) right).getSecond());
            default:
                return ComparisonsKt.compareValues((Boolean) ((Pair) right).getSecond(), (Boolean) ((Pair) left).getSecond());
        }
    }
}
