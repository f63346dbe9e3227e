/*
 * Holds a group name together with an insertion-ordered set of host strings. Equality, hashing and
 * text all use both fields, so two groups with the same name but different hosts are not equal.
 */
package app.vpn;

import java.util.LinkedHashSet;

public final class CascadeGroup {
    public final LinkedHashSet<String> hosts;
    public final String name;

    public CascadeGroup(String name, LinkedHashSet<String> hosts) {
        this.name = name;
        this.hosts = hosts;
    }

    @Override
    public final boolean equals(Object other) {
        // The same instance returns true at once. Otherwise the host comparison ignores order,
        // since LinkedHashSet uses plain Set equality.
        if (this != other) {
            return (other instanceof CascadeGroup) && this.name.equals(((CascadeGroup) other).name) && this.hosts.equals(((CascadeGroup) other).hosts);
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The name hash is weighted by 31 and added to the host-set hash, matching the fields that
        // equals compares. Changing the host set after the group is put in a hash collection
        // changes this value.
        return this.hosts.hashCode() + (this.name.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "CascadeGroup(name=" + this.name + ", hosts=" + this.hosts + ")";
    }
}
