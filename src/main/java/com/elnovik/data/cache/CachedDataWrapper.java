/*
 * Pairs a value with a CachePolicy, calling the policy's update() when constructed and on each
 * setData; expiry is decided by the policy.
 */
package com.elnovik.data.cache;

import java.util.concurrent.TimeUnit;

public class CachedDataWrapper<T> {
    T data;
    CachePolicy policy;

    public CachedDataWrapper(T data, CachePolicy policy) {
        this.data = data;
        this.policy = policy;
        this.policy.update();
    }

    public CachedDataWrapper(T data) {
        // Default policy is a BasicCachePolicy built with ten minutes in milliseconds (600000).
        this(data, new BasicCachePolicy(TimeUnit.MINUTES.toMillis(10)));
    }

    public boolean isExpired() {
        return policy.isExpired();
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
        policy.update();
    }
}
