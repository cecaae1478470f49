/*
 * Describes an immutable connection between two intersections with a name, a one-way flag and a
 * length. Equality and hashing use only the two ends and the name, so roads that differ only in
 * length or flag count as the same in blocked sets and hash lookups.
 */
package org.elneno.testbench.util;

import java.util.Objects;

public class Road {
    public final Intersection from;
    public final Intersection to;
    public final String name;
    public final boolean oneWay;
    public final int length;

    public Road(Intersection from, Intersection to, String name, boolean oneWay, int length) {
        this.from = from;
        this.to = to;
        this.name = name;
        this.oneWay = oneWay;
        this.length = length;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Road)) return false;
        Road road = (Road) o;
        return Objects.equals(from, road.from) &&
                Objects.equals(to, road.to) &&
                Objects.equals(name, road.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(from, to, name);
    }
}
