// Stand-in for Immersv's AdComponent (Immersv is not served by any registry): the SDK's ad loader (ImmersvSDK.Ads). It loads nothing:
// LoadAd answers the event listener with OnAdError on the main thread, as a network without an ad to
// serve; no ad is ever ready, so ShowAd shows nothing.
package co.immersv.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class AdComponent {

    public interface IAdEventListener {
        void OnAdReady();

        void OnAdError(String error);

        void OnAdFinished(AdViewResult result);
    }

    private IAdEventListener listener;
    private boolean loading;

    public void SetAdEventListener(IAdEventListener listener) {
        this.listener = listener;
    }

    public boolean GetIsAdLoading() {
        return loading;
    }

    public boolean GetIsAdReady() {
        return false;
    }

    public void LoadAd(String placementId) {
        loading = true;
        final IAdEventListener l = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loading = false;
                if (l != null) {
                    l.OnAdError("No fill");
                }
            }
        });
    }

    public void ShowAd(EAdDisplayMode mode, Activity activity) {
        // no ad is ever ready, so there is nothing to show
    }
}
