/*
 * Adapts the Immersv SDK to the common adapter contract; loading and showing go through static
 * ImmersvSDK calls, not through a per-request ad object. The constructor starts SDK
 * initialisation, and isPendingRequestResult carries a request made before initialisation has
 * finished. Once the SDK is initialised, requestAd registers the adapter as the SDK's event
 * listener and loads the placement. OnAdReady and OnAdError report to the loader and clear the
 * pending flag, and OnAdFinished reaches the dismiss listener.
 */
package com.elnovik.nfa.interstitial.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import co.immersv.ads.AdComponent;
import co.immersv.ads.AdViewResult;
import co.immersv.ads.EAdDisplayMode;
import co.immersv.sdk.ISDKInitCallbacks;
import co.immersv.sdk.ImmersvSDK;

import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.nfa.Network;
import com.elnovik.nfa.interstitial.InterstitialLoader;
import com.elnovik.utilities.LogUtils;

public class InterstitialImmersvAdapter extends InterstitialItem<AdComponent>
        implements AdComponent.IAdEventListener {

    /**
     * True while a request waits for SDK init to finish. A successful init retries
     * the request, and a failed init reports it as failed.
     */
    boolean isPendingRequestResult = false;

    /**
     * Initialisation starts at construction and its callbacks may arrive after requestAd has been
     * called. The context must be an Activity, because it is cast for the init call.
     */
    public InterstitialImmersvAdapter(Context context, InterstitialLoader loader, Network network) {
        super(context, loader, network);

        ImmersvSDK.Init(ElnoVikApplication.androidImmersvAppId,
                new ISDKInitCallbacks() {
                    @Override
                    public void OnSuccess() {
                        LogUtils.LOG_MONETIZATION("Interstitial", "Immersv SDK initialized");

                        if (isPendingRequestResult) {
                            // Reruns the full check in requestAd; the flag stays true until
                            // OnAdReady or OnAdError clears it.
                            requestAd();
                        }
                    }

                    @Override
                    public void OnFailure(String reason) {
                        LogUtils.LOG_MONETIZATION("Interstitial", "Could not initialize Immersv SDK %s", reason);

                        if (isPendingRequestResult) {
                            isPendingRequestResult = false;
                            mLoader.onAdRequestFailed(InterstitialImmersvAdapter.this);
                        }
                    }
                }
                , (Activity) context);
    }

    @Override
    public void requestAd() {
        // With an empty app id or an SDK that is not initialised, the request is only marked
        // pending. A load already running makes the request fail at once.
        if (TextUtils.isEmpty(ElnoVikApplication.androidImmersvAppId)
                || !ImmersvSDK.GetIsInit()) {
            isPendingRequestResult = true;
        } else if (ImmersvSDK.Ads.GetIsAdLoading()) {
            // The pending flag is left as it is here.
            mLoader.onAdRequestFailed(InterstitialImmersvAdapter.this);
        } else {
            ImmersvSDK.Ads.SetAdEventListener(this);
            // The event listener is set through a static SDK call just before loading, so this
            // adapter receives the events of this load.
            ImmersvSDK.Ads.LoadAd(mNetwork.getCustomFields().getPlacementID());
        }
    }

    @Override
    public boolean showAd(OnInterstitialDismissedListener dismissedListener) {

        boolean show = false;
        dismissListener = dismissedListener;

        // Readiness comes from the SDK's static state rather than from this adapter's own request.
        // The cast again requires the context to be an Activity.
        if (ImmersvSDK.GetIsInit() && ImmersvSDK.Ads.GetIsAdReady()) {
            ImmersvSDK.Ads.ShowAd(EAdDisplayMode.MonoscopicPortal, (Activity) context);
            mNetworkCapLimiter.recordImpression();
            show = true;
        }

        return show;
    }

    @Override
    public void stop() {
    }

    @Override
    public void start() {
    }

    @Override
    public void OnAdReady() {
        if (mLoader != null) {
            mLoader.onAdRequestLoaded(InterstitialImmersvAdapter.this);
        }

        // Cleared after reporting, so a later init success does not rerun a request that has
        // already ended.
        isPendingRequestResult = false;
    }

    @Override
    public void OnAdError(String s) {
        if (mLoader != null) {
            mLoader.onAdRequestFailed(InterstitialImmersvAdapter.this);
        }

        // Cleared on error as well, so a failed load is not retried on a later init success.
        isPendingRequestResult = false;
    }

    @Override
    public void OnAdFinished(AdViewResult adViewResult) {
        // Fires for any view result; the result itself is not inspected.
        if (dismissListener != null) {
            dismissListener.onDismissed();
        }
    }
}
