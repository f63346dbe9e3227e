/*
 * Holds the allowed values for two tuning settings and maps any input onto them. A value in the
 * allowed set passes through unchanged; anything else falls back to a default that is itself in
 * the set.
 */
package app.vpn;

import java.util.Set;

public abstract class SubmarineTuningDefaults {
    public static final Set postIntervalValues;
    public static final Set xudpConcurrencyValues;

    public static final int sanitizePostInterval(int i) {
        Integer numValueOf = Integer.valueOf(i);
        if (!postIntervalValues.contains(Integer.valueOf(numValueOf.intValue()))) {
            numValueOf = null;
        }
        // Example: 5 and 40 pass through, while 7 or 0 becomes 5.
        return numValueOf != null ? numValueOf.intValue() : 5;
    }

    public static final int sanitizeXudpConcurrency(int i) {
        Integer numValueOf = Integer.valueOf(i);
        if (!xudpConcurrencyValues.contains(Integer.valueOf(numValueOf.intValue()))) {
            numValueOf = null;
        }
        // Example: 25 passes through, while 8 or any negative value becomes 16.
        return numValueOf != null ? numValueOf.intValue() : 16;
    }

    static {
        new SubmarineXhttpTuning(5, 16);
        postIntervalValues = kotlin.collections.SetsKt.setOf(new Integer[]{1, 5, 10, 20, 25, 40});
        xudpConcurrencyValues = kotlin.collections.SetsKt.setOf(new Integer[]{1, 4, 5, 10, 16, 25});
    }
}
