/*
 * Caps how many ads are shown for an ad unit, or for an ad unit and network pair, within a rolling
 * window of hours. Each impression is stored as a millisecond timestamp string in a
 * shared-preference list under getKey. clearOldRecords prunes entries older than the cap's window
 * before each count and each new record, and hasReachedCap compares what remains with the allowed
 * times. Without a CapLimit nothing is pruned and the cap is never reached.
 */
package com.elnovik.nfa;

import android.support.annotation.Nullable;

import com.elnovik.utilities.Constants;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;

import java.util.Iterator;
import java.util.List;

/**
 * Used for providing ad unit cap
 */
public class CapLimiter implements ICapLimiter {

    private static String TAG = CapLimiter.class.getCanonicalName();
    private String mAdUnit;
    private String mNetworkName;
    private CapLimit mCapLimit;
    private boolean isAdUnitCapLimiter;

    public CapLimiter(String adUnit, String networkName,  @Nullable CapLimit capLimit) {
        this.mNetworkName = networkName;
        this.mAdUnit = adUnit;
        mCapLimit = capLimit;
        isAdUnitCapLimiter = false;
    }
    public CapLimiter(Network network) {
        this.mAdUnit = network.getAdUnit();
        this.mNetworkName = network.getNetworkName();
        mCapLimit = network.getCapLimit();
        isAdUnitCapLimiter = false;
    }

    /**
     * Keys records by the ad unit alone, so all networks on that unit share one count.
     */
    public CapLimiter(String adUnit,  @Nullable CapLimit capLimit) {
        this.mAdUnit = adUnit;
        mCapLimit = capLimit;
        isAdUnitCapLimiter = true;
    }

    @Override
    public boolean hasReachedCap() {
        if (mCapLimit != null) {
            int adsShownSinceCap = getAdsShownSinceCapFrequency();
            LogUtils.LOGI(TAG, "ads since cap = " + adsShownSinceCap);
            // Example: times 3, window 24 hours, records 2, 10 and 30 hours old: the 30-hour one
            // is pruned, 2 remain, and 2 >= 3 is false.
            return adsShownSinceCap >= mCapLimit.getTimes();
        }
        return false;
    }

    private int getAdsShownSinceCapFrequency() {
        clearOldRecords();
        List<String> lastRecords = SharedPreference.readStringList(getKey());
        return lastRecords.size();
    }

    @Override
    public void recordImpression() {
        clearOldRecords();
        LogUtils.LOGI(TAG, "Recording imp for " + getKey());
        long now = System.currentTimeMillis();
        List<String> lastRecords = SharedPreference.readStringList(getKey());
        lastRecords.add(String.valueOf(now));
        SharedPreference.writeStringList(getKey(), lastRecords);
    }

    private String getKey() {
        String delimiter = ";";
        // Example: unit "u" and network "n" give "u;n"; the unit-only form gives "u".
        return isAdUnitCapLimiter ? mAdUnit : (mAdUnit + delimiter + mNetworkName);
    }

    // remove all records older than frequency
    private void clearOldRecords() {

        if (mCapLimit != null) {
            List<String> lastRecords = SharedPreference.readStringList(getKey());
            long now = System.currentTimeMillis();
            LogUtils.LOGI(TAG, "lastRecordSize = " + lastRecords.size());

            for (Iterator<String> iterator = lastRecords.iterator(); iterator.hasNext(); ) {
                String record = iterator.next();
                // A stored value that is not a number throws NumberFormatException here.
                long impressionTime = Long.valueOf(record);
                double hrsDiff = hoursDiff(now, impressionTime);
                LogUtils.LOGI(TAG, "hrsDiff = " + hrsDiff);

                // The strict comparison keeps a record lying exactly at the window edge.
                if (hrsDiff > mCapLimit.getFrequencyInHours()) {
                    iterator.remove();
                    LogUtils.LOGI(TAG, "removing item with hrsDiff = " + hrsDiff);
                }
            }

            // Written back even when nothing was removed.
            SharedPreference.writeStringList(getKey(), lastRecords);
        }
    }

    private double hoursDiff(long t1, long t2) {
        // Example: 5,400,000 ms apart gives 1.5. The absolute value makes a timestamp ahead of now
        // count by its distance too.
        return Math.abs(t1 - t2) / (double) Constants.HOUR_MILLIS;
    }

}
