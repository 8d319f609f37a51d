package com.elnovik.data.cache;

/**
 * Decides when cached data goes stale; update() is called on every write of the data.
 */
public interface CachePolicy {

    void update();

    boolean isExpired();
}
