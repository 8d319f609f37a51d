/*
 * Loads one interstitial through a single adapter as soon as it is built. The ad is shown
 * automatically only if the load finishes within three seconds while MainActivity is in the
 * foreground. Activity lifecycle callbacks, registered on the application, keep the paused flag
 * current. init must enable showing first, and a per-unit cap limiter gates each impression.
 * onDestroy unregisters the callbacks.
 */
package com.elnovik.nfa.interstitial;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.elnovik.MainActivity;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.nfa.CapLimit;
import com.elnovik.nfa.CapLimiter;
import com.elnovik.nfa.interstitial.adapters.InterstitialDFPAdapter;
import com.elnovik.nfa.interstitial.adapters.InterstitialItem;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;

public class DFPInterstitialManager  implements InterstitialLoader, Application.ActivityLifecycleCallbacks {

	/**
	 * Start of the load timer in epoch milliseconds, set by the first requestAd or overridden by
	 * setStartTime; it is compared with requestEnd in onAdRequestLoaded.
	 */
	private long requestStart;
	private long requestEnd;
	private InterstitialDFPAdapter interstitialDFPAdapter;
	private InterstitialItem mInterstitialItem;
	private boolean isPaused;
	/**
	 * Defaults to false, so nothing is shown until init(true) has been called.
	 */
	private boolean canShowAds;
	private CapLimiter mAdUnitCapLimiter;

	public DFPInterstitialManager(Context context){
		interstitialDFPAdapter = new InterstitialDFPAdapter(context,this);
		CapLimit capLimit = new CapLimit(1,1);
		mAdUnitCapLimiter = new CapLimiter(ElnoVikApplication.getDFPInterstitialUnitID(),capLimit);
		ElnoVikApplication.getinstance().registerActivityLifecycleCallbacks(this);
		// The load starts at construction, so it may complete before init enables showing; in that
		// case the automatic show is silently skipped.
		requestAd();
	}

	@Override
	public void requestAd() {
		if(interstitialDFPAdapter.canShowAd()) {
			// Only a zero value is replaced, so a time passed earlier to setStartTime is kept and
			// the measured time includes the wait before this request.
			if (requestStart == 0) requestStart = System.currentTimeMillis();
			interstitialDFPAdapter.requestAd();
		}
	}

	@Override
	public void onAdRequestLoaded(InterstitialItem interstitialItem) {
		requestEnd = System.currentTimeMillis();
		mInterstitialItem = interstitialItem;
		// Example: requestStart 10000 and requestEnd 12500 give 2.5 s, so the ad shows; 13500
		// gives 3.5 s and the loaded ad waits for an explicit showAd call.
		if (getTotalRequestTime() < 3 && !isPaused) {
			showAd(true);
		}
	}

	@Override
	public void showAd(boolean enforcePausedCheck) {
		// With enforcePausedCheck false the ad may show while MainActivity is paused; every other
		// condition still applies.
		if((!isPaused || !enforcePausedCheck) && canShowAds && mInterstitialItem!=null && mInterstitialItem.canShowAd()) {
			if(!mAdUnitCapLimiter.hasReachedCap()){
				mInterstitialItem.showAd();
				// The impression is recorded after showAd returns, regardless of whether the item
				// actually displayed.
				mAdUnitCapLimiter.recordImpression();
			}
		}
	}

	@Override
	public void init(boolean canShowAds) {
		LogUtils.LOGI(LogUtils.TAG_MONETIZATION, "Setting interstitial canShowAd to " + canShowAds);
		this.canShowAds = canShowAds;
	}

	@Override
	public void onAdRequestFailed(InterstitialItem interstitialItem) {

	}

	@Override
	public void onDestroy() {
		ElnoVikApplication.getinstance().unregisterActivityLifecycleCallbacks(this);
	}

	@Override
	public void onPause() {

	}

	@Override
	public void setStartTime(long currentTimeMillis) {
		requestStart = currentTimeMillis;
	}

	private double getTotalRequestTime() {
		return (requestEnd - requestStart) / 1000d;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

	}

	@Override
	public void onActivityStarted(Activity activity) {

	}

	@Override
	public void onActivityResumed(Activity activity) {
		if (activity instanceof MainActivity) {
			isPaused = false;
		}
	}

	@Override
	public void onActivityPaused(Activity activity) {
		if (activity instanceof MainActivity) {
			isPaused = true;
		}
		SharedPreference.writeString("last_activity_paused", activity.getClass().getSimpleName());
	}

	@Override
	public void onActivityStopped(Activity activity) {

	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

	}

	@Override
	public void onActivityDestroyed(Activity activity) {

	}
}
