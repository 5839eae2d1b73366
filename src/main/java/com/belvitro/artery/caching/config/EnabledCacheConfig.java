/*
 * Immutable value object carrying the settings of one enabled method cache: its name, its capacity
 * in KB and its value time-to-live in seconds, with toString rendering all three fields.
 */
package com.belvitro.artery.caching.config;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Config for {@link CacheableMethod} methods with caching enabled.
 */
public final class EnabledCacheConfig {

    private final String cacheName;
    private final int capacityInKB; // cache capacity expressed in KB (byte = 0.5^10 KB)
    private final long ttlInSeconds; // cache values time-to-live expressed in seconds

    /**
     * The constructor is package-private, so instances are built inside this package; values are
     * stored exactly as given, with no range or null checks.
     */
    EnabledCacheConfig(final String cacheName,
                       final int capacityInKB,
                       final long ttlInSeconds) {
        this.cacheName = cacheName;
        this.capacityInKB = capacityInKB;
        this.ttlInSeconds = ttlInSeconds;
    }

    public String getCacheName() {
        return cacheName;
    }

    public int getCapacityInKB() {
        return capacityInKB;
    }

    public long getTtlInSeconds() {
        return ttlInSeconds;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("cacheName", cacheName)
                .append("capacityInKB", capacityInKB)
                .append("ttlInSeconds", ttlInSeconds)
                .toString();
    }
}
