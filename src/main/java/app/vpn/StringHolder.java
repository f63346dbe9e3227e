/*
 * Immutable holder for one string value, set once at construction.
 */
package app.vpn;

public final class StringHolder {
    public final String value;

    public StringHolder(String str) {
        this.value = str;
    }
}
