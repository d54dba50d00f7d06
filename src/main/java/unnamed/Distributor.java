/*
 * equals and hashCode both use exactly name and acknowledged, which keeps them consistent for sets
 * and maps.
 */
package unnamed;

import java.util.Objects;

/** A distributor row: its package name and whether it has acknowledged. Compares by value. */
public final class Distributor {
    public final String name;
    public final boolean acknowledged;

    public Distributor(String name, boolean acknowledged) {
        this.name = name;
        this.acknowledged = acknowledged;
    }

    @Override
    public boolean equals(Object o) {
        // name must be non-null, because equals calls name.equals on it.
        return o instanceof Distributor && name.equals(((Distributor) o).name)
                && acknowledged == ((Distributor) o).acknowledged;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, acknowledged);
    }
}
