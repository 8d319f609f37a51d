package com.elnovik.utilities;

import java.util.concurrent.TimeUnit;

/**
 * Expiry checks of cached data. Callers stamp a key with SharedPreference.writeLong(key, now)
 * when they store fresh data; a key without a stamp is expired.
 */
public class CacheUtil {

    private static final long DEFAULT_CACHE_AGE = TimeUnit.MINUTES.toMillis(30);

    public static boolean isCacheExpired(String key) {
        return isCacheExpired(key, DEFAULT_CACHE_AGE);
    }

    public static boolean isCacheExpired(String key, long maxAgeMs) {
        long stamp = SharedPreference.readLong(key, 0L);
        return System.currentTimeMillis() - stamp > maxAgeMs;
    }

    /**
     * The data counts as stale from now on, until the key is stamped again.
     */
    public static void forceExpiration(String key) {
        SharedPreference.writeLong(key, 0L);
    }

    /**
     * Drops the stamp, so the next check reports expired.
     */
    public static void unExpire(String key) {
        SharedPreference.removeKey(key);
    }
}
