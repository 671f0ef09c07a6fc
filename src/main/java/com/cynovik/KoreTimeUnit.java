/*
 * Immutable duration that compares and hashes by its length in milliseconds, so equal durations
 * match whatever their units.
 */
package com.cynovik;

import java.util.concurrent.TimeUnit;

/**
 * A duration: a value and its unit.
 */
public class KoreTimeUnit {
    private final long value;
    private final TimeUnit unit;

    public KoreTimeUnit(long value, TimeUnit unit) {
        this.value = value;
        this.unit = unit;
    }

    public KoreTimeUnit(KoreTimeUnit other) {
        this(other.value, other.unit);
    }

    public static long toMillis(TimeUnit unit, long value) {
        return unit.toMillis(value);
    }

    public long getValue() {
        return value;
    }

    public long toMillis() {
        return unit.toMillis(value);
    }

    /**
     * Equal when both last as long, whatever their units.
     */
    @Override
    public boolean equals(Object obj) {
        // One SECONDS equals 1000 MILLISECONDS; toMillis truncates, so 1500 MICROSECONDS also
        // equals 1 MILLISECONDS.
        return obj instanceof KoreTimeUnit && ((KoreTimeUnit) obj).toMillis() == toMillis();
    }

    @Override
    public int hashCode() {
        // Hashing the same millisecond value keeps equal durations in the same hash bucket.
        return Long.hashCode(toMillis());
    }
}
