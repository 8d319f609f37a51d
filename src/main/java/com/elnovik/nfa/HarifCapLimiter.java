package com.elnovik.nfa;

import com.elnovik.grow.GrowManager;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;

/**
 * Interstitial cap of the Harif build, which gets no time-based cap limit: one interstitial per
 * app session. The session of the last impression is kept in shared preferences.
 */
public class HarifCapLimiter implements ICapLimiter {

    private static final String TAG = HarifCapLimiter.class.getCanonicalName();
    private static final String KEY_LAST_IMPRESSION_SESSION = "harif_interstitial_session";

    @Override
    public boolean hasReachedCap() {
        return SharedPreference.readInteger(KEY_LAST_IMPRESSION_SESSION, -1) == GrowManager.getSessionCount();
    }

    @Override
    public void recordImpression() {
        LogUtils.LOGI(TAG, "Recording imp for session " + GrowManager.getSessionCount());
        SharedPreference.writeInteger(KEY_LAST_IMPRESSION_SESSION, GrowManager.getSessionCount());
    }
}
