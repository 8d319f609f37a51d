/*
 * Shows a full-screen splash and then opens MainActivity. When the interstitial after the splash
 * isn't disabled and the session count is above zero, it registers for the loader-change
 * broadcast, builds an NFAInterstitialManager, and posts the MainActivity start on a main-thread
 * Handler to run after SPLASH_DELAY. Otherwise MainActivity starts at once. The handler, the
 * receiver and the interstitial manager are then tied to the lifecycle through onBackPressed,
 * onDestroy and onPause.
 */
package com.elnovik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.grow.GrowManager;
import com.elnovik.nfa.interstitial.DFPInterstitialManager;
import com.elnovik.nfa.interstitial.NFAInterstitialManager;
import com.elnovik.nfa.interstitial.adapters.InterstitialItem;
import com.elnovik.utilities.AdsRemovalHelper;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.LogUtils;

/**
 * Entry screen that ends by starting MainActivity and finishing itself, either at once or after
 * SPLASH_DELAY, unless the user backs out first.
 */
public class SplashActivity extends AppCompatActivity {

    /**
     * Two seconds, in milliseconds, as Handler.postDelayed expects.
     */
    private static final long SPLASH_DELAY = 2000;
    private String TAG = SplashActivity.class.getSimpleName();

    private NFAInterstitialManager interstitialManager;

    private Handler handler;

    /**
     * The NFA interstitial config failed: the interstitial falls back to DFP.
     */
    private BroadcastReceiver loaderChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The new manager is told whether ads may be shown, using the cached answer from
            // AdsRemovalHelper.
            new DFPInterstitialManager(SplashActivity.this).init(AdsRemovalHelper.canShowAdsCached());
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtils.LOG_MONETIZATION("Splash", "Splash onCreate()");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Lays the content out behind the status and navigation bars and hides both bars, so
            // the splash fills the screen.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }

        handler = new Handler(Looper.getMainLooper());

        // On a first session (count 0), or when the flag is set, no interstitial is prepared and
        // the splash ends immediately.
        if (!ElnoVikApplication.disableInterstitialAfterSplash && GrowManager.getSessionCount() > 0) {
            LocalBroadcastManager.getInstance(this).registerReceiver(loaderChangeReceiver,
                    new IntentFilter(Constants.EVENT_INTERSTITIAL_LOADER_CHANGE));
            interstitialManager = new NFAInterstitialManager(this,
                    new InterstitialItem.OnInterstitialDismissedListener() {
                        @Override
                        public void onDismissed() {
                            LogUtils.LOGI(TAG, "onDismissed - destroying interstitialManager");
                            // When the interstitial is dismissed, its manager is released before
                            // the splash finishes.
                            interstitialManager.onDestroy();
                            SplashActivity.this.finish();
                        }
                    });
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startMainActivity();
                }
            }, SPLASH_DELAY);
        } else {
            startMainActivity();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (interstitialManager != null) {
            interstitialManager.onPause();
        }
    }

    @Override
    public void onBackPressed() {
        // Removes the pending MainActivity start so that backing out of the splash doesn't open
        // the main screen afterwards.
        handler.removeCallbacksAndMessages(null);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loaderChangeReceiver);
    }

    private void startMainActivity() {
        Intent i = new Intent(SplashActivity.this,
                MainActivity.class);
        startActivity(i);
        SplashActivity.this.finish();
    }
}
