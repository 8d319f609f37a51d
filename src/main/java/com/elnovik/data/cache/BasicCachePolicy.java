package com.elnovik.data.cache;

/**
 * Data expires a fixed time after its last update.
 */
public class BasicCachePolicy implements CachePolicy {

    private final long ttlMs;
    private long lastUpdate;

    public BasicCachePolicy(long ttlMs) {
        this.ttlMs = ttlMs;
    }

    @Override
    public void update() {
        lastUpdate = System.currentTimeMillis();
    }

    @Override
    public boolean isExpired() {
        return System.currentTimeMillis() - lastUpdate > ttlMs;
    }
}
