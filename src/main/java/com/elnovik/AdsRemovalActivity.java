/*
 * Presents an ad-removal screen whose content depends on the purchase and trial status held by the
 * shared AdsRemovalHelper. onCreate shows a progress bar, registers this activity as the helper's
 * listener and asks it to check status; results arrive through the onConnected and onError
 * callbacks. onConnected picks one of four states, and initUI inflates the matching layout into
 * the container and wires its buttons. A purchase result returns through onActivityResult, is
 * parsed as JSON and passed to the helper, while analytics events record the purchase dialog
 * outcome and, on back press, whether the after-trial screen was seen.
 */
package com.elnovik;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.utilities.AdsRemovalHelper;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AdsRemovalActivity extends AppCompatActivity implements AdsRemovalHelper.IABEventListener {
    /**
     * Screen states chosen in onConnected and dispatched by initUI through equality checks.
     */
    private static int STATE_BEFORE_TRIAL = 0;
    private static int STATE_ON_TRIAL = 1;
    private static int STATE_AFTER_TRIAL = 2;
    private static int STATE_AD_REMOVAL_PURCHASED = 3;

    private Toolbar mToolbar;
    private TextView mEmpty;
    private ContentLoadingProgressBar mProgress;
    private TextView mRemoveAds;
    private TextView mTrial;

    private ViewGroup mContainer;
    private AdsRemovalHelper adsRemovalHelper;
    private LayoutInflater mInflater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for the init methods, which inflate their layouts straight into mContainer.
        mInflater = LayoutInflater.from(this);
        setContentView(R.layout.activity_ads_removal);
        // getToolbar also installs the toolbar as the support action bar, so it must run before
        // the getSupportActionBar calls below.
        mToolbar = getToolbar();
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mEmpty = (TextView) findViewById(R.id.empty_view);
        mProgress = (ContentLoadingProgressBar) findViewById(R.id.progress);
        
        // The bar stays visible until onConnected or onError hides it.
        mProgress.show();

        adsRemovalHelper = AdsRemovalHelper.getInstance(this);
        // The listener is registered before the status check so callbacks reach this activity; it
        // is removed again in onDestroy.
        adsRemovalHelper.addListener(this);
        adsRemovalHelper.checkAdRemovalStatus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters from the shared helper so it stops calling back into this destroyed
        // activity.
        adsRemovalHelper.removeListener(this);
    }

    private void initUI(int state) {
        // Clearing the container first makes a repeated onConnected replace the layout instead of
        // stacking a second copy.
        mContainer = ((ViewGroup) findViewById(R.id.container));
        if (mContainer != null)
            mContainer.removeAllViews();

        if (state == STATE_BEFORE_TRIAL)
            initBeforeTrial();

        if (state == STATE_ON_TRIAL)
            initOnTrial();

        if (state == STATE_AFTER_TRIAL)
            initAfterTrial();

        // This else pairs only with the purchased check, so the before, on and after trial states
        // all reach the remove-ads button; for example state 1 runs initOnTrial and then this
        // branch. The button is labelled with the price and wired only while the ad removal is not
        // yet purchased.
        if (state == STATE_AD_REMOVAL_PURCHASED)
            initAdRemovalPurchased();

        else {
            mRemoveAds = ((TextView) findViewById(R.id.remove_ads));
            if (!adsRemovalHelper.purchasedAdRemoval()) {
                mRemoveAds.setText(getString(R.string.remove_ads).concat(" ").concat(adsRemovalHelper.getAdsRemovalPrice()));
                mRemoveAds.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        adsRemovalHelper.purchaseAdRemoval(AdsRemovalActivity.this);
                    }
                });
            }
        }
    }

    private void initOnTrial() {
        mInflater.inflate(R.layout.ads_removal_on_trial, mContainer, true);
        // findViewById searches the whole activity, which now includes the layout just inflated.
        mTrial = (TextView) findViewById(R.id.trial_button);
        if(adsRemovalHelper != null){
            mTrial.setText(getString(R.string.app_free_until, DateTimeUtil.getFormattedDate(adsRemovalHelper.getTrialEndDate())));
        }
    }


    private void initBeforeTrial() {
        mInflater.inflate(R.layout.ads_removal_before_trial, mContainer, true);
        mTrial = (TextView) findViewById(R.id.trial_button);
        mTrial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adsRemovalHelper.beginTrial();
                mTrial.setText(getString(R.string.please_wait));
            }
        });
    }

    private void initAdRemovalPurchased() {
        mInflater.inflate(R.layout.ads_removal_purchsed, mContainer, true);
    }

    /**
     * Set once the after-trial layout has been shown; onBackPressed reads it to decide whether to
     * log.
     */
    private boolean seenTrialEnd;
    private void initAfterTrial() {
        mInflater.inflate(R.layout.ads_removal_after_trial, mContainer, true);
        seenTrialEnd = true;
        View no_tnx = findViewById(R.id.no_tnx);
        no_tnx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving through onBackPressed, rather than finish, also logs the trial-ended
                // event.
                onBackPressed();
            }
        });
    }


    /**
     * Looks the toolbar up only once and returns the cached view afterwards; stays null if the
     * layout has no toolbar.
     */
    protected Toolbar getToolbar() {
        if (mToolbar == null) {
            mToolbar = (Toolbar) findViewById(R.id.toolbar);
            if (mToolbar != null) {
                setSupportActionBar(mToolbar);
            }
        }
        return mToolbar;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null Intent counts as response code 0 with no purchase data, so it lands in the
        // dismissed branch. With RESULT_OK, code 0 and productId "ads_removal" the purchase is
        // logged and the helper notified; any other productId is ignored and a JSON error is only
        // logged.
        if (requestCode == 1001) {
            int responseCode = data != null ? data.getIntExtra("RESPONSE_CODE", 0) : 0;
            String purchaseData = data != null ? data.getStringExtra("INAPP_PURCHASE_DATA") : null;
            if (resultCode == RESULT_OK && responseCode == 0 && purchaseData != null) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    if (sku.equals("ads_removal")) {
                        fireIAPDialogEvent(true);
                        adsRemovalHelper.onAdRemovalPurchased();
                        LogUtils.LOGI(AdsRemovalHelper.TAG, "You have bought the " + sku + ". Excellent choice");
                    }
                } catch (JSONException e) {
                    LogUtils.LOGI(AdsRemovalHelper.TAG, "Failed to parse purchase data.");
                    e.printStackTrace();
                }
            } else {
                fireIAPDialogEvent(false);
            }
        }

    }

    /**
     * The boolean result is logged as "Purchased No-Ads" when true and "Dismissed" when false,
     * alongside the current trial flag.
     */
    private void fireIAPDialogEvent(boolean bought) {
        AnalyticsManager.log("IAP Dialog",
                EventParameter.from("in-trail", AdsRemovalHelper.onTrial()),
                EventParameter.from("result", bought, "Purchased No-Ads", "Dismissed"));
    }

    @Override
    public void onError(int error) {
        // The error code is ignored; any failure just shows the empty view.
        mProgress.hide();
        mEmpty.setVisibility(View.VISIBLE);
    }

    @Override
    public void onConnected() {
        mProgress.hide();
        mEmpty.setVisibility(View.GONE);

        // A purchase outranks the trial status; otherwise a trial never started gives the before
        // state, and a started one is on or after depending on onTrial.
        if (adsRemovalHelper.purchasedAdRemoval()) {
            initUI(STATE_AD_REMOVAL_PURCHASED);
        } else if (!adsRemovalHelper.startedTrial()) {
            initUI(STATE_BEFORE_TRIAL);
        } else {
            boolean onTrial = AdsRemovalHelper.onTrial();
            if (!onTrial) {
                initUI(STATE_AFTER_TRIAL);
            } else {
                initUI(STATE_ON_TRIAL);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The event runs after super.onBackPressed and records the purchase state at that moment.
        if (seenTrialEnd) {
            AnalyticsManager.log("Trial ended shown",
                    EventParameter.from("Purchased no-ads", adsRemovalHelper.purchasedAdRemoval()));
        }
    }
}
