/*
 * Acts as a Google Mobile Ads custom-event banner that loads a NativeExpressAdView for the ad unit
 * in serverParameter. Once loaded, it reports a NativeAdCarrier to the mediation listener. The
 * carrier's provider moves the single express view into whichever NativeAdViewHolder is being
 * bound, so at most one holder shows it at a time. The express view stays in a field until
 * onDestroy releases it.
 */
package com.elnovik.viewadapters.v2.ads;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.UIUtils;

public class NativeAdmobAdsAdapter implements CustomEventBanner {

    /**
     * Shared by requestBannerAd, the provider's bind and onDestroy; null after onDestroy.
     */
    NativeExpressAdView adView;

    @Override
    public void requestBannerAd(final Context context, final CustomEventBannerListener listener, final String serverParameter, AdSize adSize, MediationAdRequest mediationAdRequest, final Bundle bundle) {
        // With an empty or null ad unit, nothing is loaded and the listener is never called.
        if (!TextUtils.isEmpty(serverParameter)) {
            // Collapsed list mode fails at once with ERROR_CODE_INTERNAL_ERROR, since the
            // provider's view type is always the expanded ADMOB type.
            if (UIUtils.getListMode(context) == Constants.MODE_COLLAPSED) {
                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
                return;
            }

            adView = new NativeExpressAdView(context);
            // Fixed 320 by 300 express size, independent of the adSize passed in.
            AdSize size = new AdSize(320, 300);
            adView.setAdSize(size);
            adView.setAdUnitId(serverParameter);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    // Only load failures reach the mediation listener; close, open and
                    // leave-application events are just passed to the superclass.
                    listener.onAdFailedToLoad(errorCode);
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();

                    // This local carrier shadows the adView field, which is why the provider
                    // refers to NativeAdmobAdsAdapter.this.adView.
                    NativeAdCarrier adView = new NativeAdCarrier(context);
                    NativeAdCarrier.RealAdViewProvider provider = new NativeAdCarrier.RealAdViewProvider() {
                        @Override
                        public String priorityString() {
                            // Overrides the base empty string with null.
                            return null;
                        }

                        @Override
                        public void onBindViewHolder(int position, NativeAdViewHolder vh) {
                            applyItemViewChanges(bundle, vh);

                            try{
                                // A View can have only one parent, and addView throws if it
                                // already has one, so the express view is first detached from the
                                // holder it was last bound to.
                                ViewGroup parent = (ViewGroup) NativeAdmobAdsAdapter.this.adView.getParent();
                                parent.removeView(NativeAdmobAdsAdapter.this.adView);
                            }catch(Exception e){
                                // the ad view may not be attached to a parent yet
                            }
                            // The field is null after onDestroy; in that case the holder keeps its
                            // current children and a warning is logged.
                            if(NativeAdmobAdsAdapter.this.adView != null) {
                                vh.container.removeAllViews();
                                vh.container.addView(NativeAdmobAdsAdapter.this.adView);
                            }else{
                                LogUtils.LOGW("Admob", "AdView is null");
                            }
                        }

                        @Override
                        public int getItemViewType() {
                            return Constants.ViewTypes.ADMOB;
                        }

                        @Override
                        public String getProviderName() {
                            return "Admob";
                        }

                        @Override
                        public Object getRealNativeAd() {
                            return null;
                        }
                    };

                    adView.setRealAdProvider(provider);

                    listener.onAdLoaded(adView);
                }
            });

            AdRequest request = new AdRequest.Builder().build();
            adView.loadAd(request);
        }
    }

    @Override
    public void onDestroy() {
        // Nulling the field makes later binds log a warning instead of reusing a destroyed view.
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }
}
