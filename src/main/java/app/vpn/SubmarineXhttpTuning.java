/*
 * Immutable pair of tuning values, a post interval in ms and an xudp concurrency, compared by both
 * fields. Equal instances hash the same, because hashCode mixes the same two fields that equals
 * checks.
 */
package app.vpn;

public final class SubmarineXhttpTuning {
    public final int postIntervalMs;
    public final int xudpConcurrency;

    public SubmarineXhttpTuning(int i, int i2) {
        this.postIntervalMs = i;
        this.xudpConcurrency = i2;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SubmarineXhttpTuning)) {
            return false;
        }
        SubmarineXhttpTuning submarineXhttpTuning = (SubmarineXhttpTuning) obj;
        if (this.postIntervalMs != submarineXhttpTuning.postIntervalMs) {
            return false;
        }
        return this.xudpConcurrency == submarineXhttpTuning.xudpConcurrency;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        int i = this.postIntervalMs;
        // Example: (5, 16) hashes to 5 * 31 + 16 = 171.
        return Integer.hashCode(this.xudpConcurrency) + (Integer.hashCode(i) * 31);
    }

    @Override // java.lang.Object
    public final String toString() {
        return "SubmarineXhttpTuning(postIntervalMs=" + this.postIntervalMs + ", xudpConcurrency=" + this.xudpConcurrency + ')';
    }
}
