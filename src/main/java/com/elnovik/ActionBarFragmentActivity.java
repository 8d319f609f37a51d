package com.elnovik;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.amplitude.api.Identify;
import com.bumptech.glide.Glide;
import com.elnovik.database.OrmDatabaseHelper;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.grow.massiveinvite.MassiveInviteManager;
import com.elnovik.locale.LocaleManager;
import com.elnovik.menu.SendFeedbackActivity;
import com.elnovik.menu.SettingsFragmentActivity;
import com.elnovik.model.Clusters;
import com.elnovik.model.EngagementMetadata;
import com.elnovik.model.InFeed;
import com.elnovik.model.Topic;
import com.elnovik.model.UserEngagement;
import com.elnovik.model.UserProfile;
import com.elnovik.share.ShareLogic;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SocialManager;
import com.elnovik.social.UserProfileManager;
import com.elnovik.tasks.GetNotificationDataTask;
import com.elnovik.tasks.GetUserProfileTask;
import com.elnovik.tasks.TaskListener;
import com.elnovik.utilities.AdsRemovalHelper;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.ImageViewAspectRatioUtil;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.UIUtils;
import com.elnovik.utilities.customtabs.CustomTabActivityHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import static com.elnovik.utilities.Constants.IS_APP_IN_FOREGROUND;
import static com.elnovik.utilities.LogUtils.LOGD;
import static com.elnovik.utilities.LogUtils.LOGI;
import static com.elnovik.utilities.LogUtils.LOGV;
import static com.elnovik.utilities.LogUtils.LOGW;

/**
 * Also listens for search text as the SearchView query listener, and for AdsRemovalHelper
 * connection results through onConnected and onError.
 */
public class ActionBarFragmentActivity extends AppCompatActivity implements SearchView.OnQueryTextListener, AdsRemovalHelper.IABEventListener {

    private static final String STATE_CONTENT_TEXT = "state_contentText";

    // for search view
    private static final String STATE_SEARCH_TEXT = "state_search";
    /**
     * Bundle key for whether the search action view was expanded; onSaveInstanceState writes it
     * and setupSearchView reads it back from instaceState.
     */
    private static final String STATE_SEARCH_VIEW_STATUS = "search_view_status";
    private final static String STATE_ACTIVE_POSITION = "state_activePosition";
    /**
     * Bound to the custom tabs service in onStart and unbound in onStop, so its connection only
     * exists while the activity is started.
     */
    public CustomTabActivityHelper mCustomTabActivityHelper;

    /**
     * Filled in onCreateView rather than onCreate, so it stays null until the first view has been
     * inflated for this activity.
     */
    protected InputMethodManager imm;
    protected String selectedTabName;
    protected Toolbar mToolbar;
    protected Animation extra_zoom_in_animation;
    /**
     * Last submitted query; starting as an empty string means submitting an empty query does
     * nothing until some other query has been submitted.
     */
    protected String mSearchString = "";
    /**
     * Polling step: starts one notification fetch on the thread pool, then schedules itself again
     * on mHandler. The chain stops when onPause removes all of mHandler's callbacks.
     */
    protected Runnable fetchUserProfileData = new Runnable() {

        @Override
        public void run() {
            GetNotificationDataTask<Integer> getNotificationDataTask = new GetNotificationDataTask<>(
                    ActionBarFragmentActivity.this, new TaskListener<Integer>() {

                @Override
                public void onSuccess(Integer result) {
                    updateEngagementsNotificationsCount(result);
                }

                @Override
                public void onError() {
                    LOGW(UserProfileManager.TAG, "Error updating notifications count");
                }
            }, new GetNotificationDataTask.Mapper<Integer>() {
                @Override
                public Integer map(GetUserProfileTask.Response response, List<Clusters> result) {
                    // Returning 0 here skips the counting, the badge call and the EVENT_UP_DATA
                    // broadcast once the activity is destroyed or paused.
                    if (CommonUtilities.isActivityDestroyed(ActionBarFragmentActivity.this)
                            || isPaused) {
                        return 0;
                    }

                    int notificationsCount = 0;
                    // A missing response or cluster list yields a count of 0 with nothing
                    // broadcast.
                    if (response == null || result == null) {
                        return notificationsCount;
                    }

                    final List<UserEngagement> engagements = response.engagements;
                    final UserProfile userProfile = response.userProfile;
                    final ArrayList<InFeed> inFeedList = response.inFeeds;

                    // Count new notifications
                    if (engagements != null
                            && !engagements.isEmpty()
                            && CommentsManager.isLoggedIn()) {

                        for (UserEngagement engagement : engagements) {
                            if (UserProfileManager.getInstance(ActionBarFragmentActivity.this)
                                    .shouldIncreaseNotificationCount(engagement)) {
                                notificationsCount++;
                            }

                        }
                    }

                    for (Clusters cluster : result) {
                    }

                    UserProfileManager.getInstance(ActionBarFragmentActivity.this).tellOfNewBadges(engagements);

                    // The broadcast goes out only when a profile arrived; the in-feed extra is
                    // added only when that list is non-empty, so receivers of EVENT_UP_DATA can
                    // find "bundle_infeeds" absent.
                    if (userProfile != null) {
                        final Intent intent = new Intent("EVENT_UP_DATA");

                        intent.putExtra("bundle_up", userProfile);
                        intent.putParcelableArrayListExtra("bundle_engagements", response.engagements);
                        if (inFeedList != null && !inFeedList.isEmpty()) {
                            intent.putExtra("bundle_infeeds", inFeedList);
                        }

                        LocalBroadcastManager.getInstance(getApplicationContext()).
                                sendBroadcast(intent);

                    }

                    // This value is what the TaskListener's onSuccess receives and passes on to
                    // onNotificationCountChanged.
                    return notificationsCount;
                }
            });

            // The thread-pool executor lets this fetch run alongside other AsyncTasks instead of
            // waiting in the serial queue.
            getNotificationDataTask.
                    executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // The next run is scheduled right after the task is started, not after it finishes, so
            // the 30-second period is counted from each start.
            mHandler.postDelayed(this, TimeUnit.SECONDS.toMillis(30));
        }

    };
    /**
     * Shared helper from AdsRemovalHelper.getInstance; this activity adds itself as a listener in
     * onCreate and removes itself in onDestroy.
     */
    AdsRemovalHelper adsRemovalHelper;
    /**
     * Created in onCreate, so it posts to the main thread's looper; only the polling runnable uses
     * it, and onPause clears everything pending on it.
     */
    private Handler mHandler;
    // UI elements
    private MenuItem searchItem;
    private SearchView mSearchView;
    /**
     * Text currently in the search field: updated on every keystroke, cleared when the search view
     * collapses, saved in onSaveInstanceState and put back into the field by setupSearchView.
     */
    private String mLastSearchedString;
    /**
     * Menu resource that onCreateOptionsMenu inflates, chosen by the setUp methods; 0 means no
     * menu is inflated.
     */
    private int tabMenuId;
    /**
     * The Bundle passed to onCreate, kept because setupSearchView runs later, when the options
     * menu is created, and needs the saved search state; onDestroy sets it to null.
     */
    private Bundle instaceState;

    /**
     * Menu items whose icons get tinted with the secondary colour in onCreateOptionsMenu; ids
     * missing from the inflated menu are skipped.
     */
    int[] resIds = {R.id.actionFontSize, R.id.actionOpenSearch, R.id.night_mode};
    /**
     * True between onPause and the next onResume; the polling mapper checks it to drop results
     * that arrive while paused.
     */
    boolean isPaused;
    /**
     * Session id read before and after ElnoVikApplication.activityResumed in onResume; a
     * difference between the two marks a new session.
     */
    protected long oldSessionID;
    protected long currentSessionID;

    static {
        // Runs once when the class is loaded, before any instance's onCreate, so the stored night
        // mode is already in effect for the first screen's theme.
        AppCompatDelegate.setDefaultNightMode(UIUtils.getNightMode());
        LOGD("NightMode static");
    }

    /**
     * Single path by which the polling result reaches the onNotificationCountChanged hook.
     */
    private void updateEngagementsNotificationsCount(int engagementsNotificationCount) {
        // Update notifications count
        onNotificationCountChanged(engagementsNotificationCount);
    }

    /**
     * Called with the current notifications count; subclasses may override it to update their UI.
     *
     * @param notificationsCount the number of new notifications
     */
    protected void onNotificationCountChanged(int notificationsCount) {
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        // Called for each view the activity inflates, so the service lookup repeats; the result is
        // the same system service each time.
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        return super.onCreateView(name, context, attrs);
    }

    /**
     * Registered in onCreate for five actions; EVENT_READ_ITEM_CHANGED matches none of the
     * branches below, so this receiver ignores it.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("EVENT_WON_BADGE".equals(action) || "EVENT_DUSTY_BADGE".equals(action) || "EVENT_CLEAN_AGAIN_BADGE".equals(action)) {
                final String badgeType = intent.getStringExtra("badgeType");
                // A missing level defaults to 1, which a won-badge event treats as a brand new
                // badge.
                final int badgeLevel = intent.getIntExtra("badgeLevel", 1);
                String title = "";
                if (action.equals("EVENT_WON_BADGE")) {
                    // Level 1 gives the new-badge title and any other level the upgrade title; for
                    // example level 3 shows the upgrade text.
                    if (badgeLevel == 1)
                        title = getString(R.string.notification_new_badge);
                    else
                        title = getString(R.string.notification_badge_upgrade);
                }
                if (action.equals("EVENT_DUSTY_BADGE")) {
                    title = getString(R.string.notification_badge_dusty_title);
                }
                if (action.equals("EVENT_CLEAN_AGAIN_BADGE")) {
                    title = getString(R.string.notification_badge_cleaned);
                }
                // Final copy of the title so the anonymous click listener can capture it.
                final String badgeTitle = title;
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Intent winBadgeIntent = new Intent(ActionBarFragmentActivity.this, WonBadgeActivity.class);
                        winBadgeIntent.putExtra("badgeType", badgeType);
                        winBadgeIntent.putExtra("badgeLevel", badgeLevel);
                        winBadgeIntent.putExtra("badgeTitle", badgeTitle);
                        startActivity(winBadgeIntent);
                    }
                };
                // The snackbar stays up until dismissed; tapping the action opens WonBadgeActivity
                // with the badge type, level and title.
                showSnackBar(title, getString(R.string.show_me), listener);

            } else if ("EVENT_ADS_FREE_FETCHED".equals(action)) {
                // A missing extra counts as not ads-free.
                boolean isAdsFree = intent.getBooleanExtra("adsFree", false);
                adsRemovalHelper.setIsAdsFree(isAdsFree);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOGI("Lifecycle", "onCreate");
        ElnoVikApplication.activityCreated(this);
        mHandler = new Handler();
        // -1 is the not-yet-stored marker, so the start time is written once and later activity
        // creations keep the first stored value.
        if (SharedPreference.readLong("application_start_time", -1) == -1) {
            SharedPreference.writeLong("application_start_time", System.currentTimeMillis());
        }

        IntentFilter filter = new IntentFilter("EVENT_READ_ITEM_CHANGED");
        filter.addAction("EVENT_DUSTY_BADGE");
        filter.addAction("EVENT_WON_BADGE");
        filter.addAction("EVENT_CLEAN_AGAIN_BADGE");
        filter.addAction("EVENT_ADS_FREE_FETCHED");
        // Paired with the unregisterReceiver call in onDestroy, which keeps the receiver from
        // outliving this activity.
        LocalBroadcastManager.getInstance(this).
                registerReceiver(mMessageReceiver, filter);
        //The default String to be added to the searchView is the allNews String
        selectedTabName = getString(R.string.all_news);
        // Kept for setupSearchView, which runs only after the options menu is created.
        instaceState=savedInstanceState;
        extra_zoom_in_animation = AnimationUtils.loadAnimation(this, R.anim.extra_zoom_in_animation);
        ImageViewAspectRatioUtil.resetScreenWidth();
        mCustomTabActivityHelper = new CustomTabActivityHelper();
        adsRemovalHelper = AdsRemovalHelper.getInstance(this);
        // Registering makes this activity receive onConnected, which sets up ad managers, and
        // onError from the helper.
        adsRemovalHelper.addListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy, and before this activity's own receiver is unregistered.
        fixFacebookLeak();
        adsRemovalHelper.removeListener(this);
        instaceState=null;
        LocalBroadcastManager.getInstance(this).
                unregisterReceiver(mMessageReceiver);
    }

    /**
     * Uses reflection to read LocalBroadcastManager's private mReceivers map and unregisters every
     * receiver whose class name equals the single hard-coded name below. A missing field or denied
     * access prints a stack trace, and any other exception is silently ignored, so destruction
     * continues either way.
     */
    public void fixFacebookLeak() {
        //Hack to fix the facebook memory leak: unregister the facebook ads receivers left in the LocalBroadcastManager
        try {
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);

            Field field = lbm.getClass().getDeclaredField("mReceivers");
            field.setAccessible(true);
            HashMap<BroadcastReceiver, ArrayList<IntentFilter>> receivers;
            receivers = (HashMap<BroadcastReceiver, ArrayList<IntentFilter>>) field.get(lbm);
            // Matches are collected first and unregistered in a second loop, because unregistering
            // while iterating the map's key set would change the map under the iterator and throw
            // ConcurrentModificationException.
            ArrayList<BroadcastReceiver> leaked = new ArrayList<>();
            for (BroadcastReceiver br : receivers.keySet()) {
                LOGV("LEAK", br.getClass().getName());
                if (br.getClass().getName().equals("com.facebook.ads.internal.adapters.t")) {
                    leaked.add(br);
                }
            }
            for (BroadcastReceiver br : leaked) {
                lbm.unregisterReceiver(br);
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
        // Reading the id on both sides of activityResumed detects whether that call started a new
        // session; for example 7 before and 8 after triggers the new-session handling below.
        oldSessionID = ElnoVikApplication.getCurrentSessionID();
        ElnoVikApplication.getinstance().setActivityContext(this);
        ElnoVikApplication.activityResumed();
        currentSessionID = ElnoVikApplication.getCurrentSessionID();
        IS_APP_IN_FOREGROUND = true;
        // Returning to the app within the same session leaves both ids equal, so no start event is
        // sent.
        if (oldSessionID != currentSessionID) {
            AnalyticsManager.onNewSession();
            sendAnalyticStartedEvent();
        }
        LOGI("Lifecycle", "onResume");
    }

    protected void onNewSession() {

    }

    @Override
    protected void onStart() {
        super.onStart();
        ElnoVikApplication.activityStarted(this);
        // Binding here and unbinding in onStop keeps the service connection tied to the visible
        // lifetime.
        mCustomTabActivityHelper.bindCustomTabsService(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LOGI("Lifecycle", "onStop");
        ElnoVikApplication.activityStopped(this);
        mCustomTabActivityHelper.unbindCustomTabsService(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        getToolbar();
    }

    /**
     * Lazy lookup: when the layout has no R.id.toolbar it returns null and tries again on the next
     * call.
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

    /**
     * Selects the tabs menu, the only one for which onCreateOptionsMenu wires the night-mode item
     * and the search view.
     */
    public void setUpMainActivityToolBar() {
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        tabMenuId = R.menu.tabs;
    }

    /**
     * Like the other setUp methods below, this needs setContentView to have installed the toolbar
     * as action bar first.
     */
    public void setUpActionBarSeettings() {
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        getSupportActionBar().setTitle(R.string.settings);

    }

    public void setUpActionBarFeedback() {
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        getSupportActionBar().setTitle(R.string.feedback);
    }

    public void setUpActionBarCoverge(String title) {
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        // Unlike the settings and feedback setups, the title goes on the toolbar directly and
        // tabMenuId is left as it was.
        mToolbar.setTitle(title);
    }

    public void setUpActionBarSearch(String title) {
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        mToolbar.setTitle(title);
    }

    public void setupActionBarWebView() {
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        mToolbar.setTitle("");
        // Switches the menu that onCreateOptionsMenu will inflate to the web view menu.
        tabMenuId = R.menu.menu_webview_activity;
    }

    public void setupActionBarItemView() {
        getSupportActionBar().setHomeButtonEnabled(true);

        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
        mToolbar.setTitle("");
        tabMenuId = R.menu.item_view;
    }

    public void setupOnlyBackButton() {
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setTitle("");
        // 0 makes onCreateOptionsMenu inflate nothing.
        tabMenuId = 0;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu1) {
        // True is returned even when nothing is inflated, so the menu is still shown, just empty.
        if (tabMenuId != 0) {
            getMenuInflater().inflate(tabMenuId, menu1);
            // Only the tabs menu is wired here, since night_mode and actionOpenSearch are looked
            // up without null checks.
            if (tabMenuId == R.menu.tabs) {
                final MenuItem nightModeItem = menu1.findItem(R.id.night_mode);
                // The check mark mirrors whether UIUtils reports MODE_NIGHT_YES as the current
                // night mode.
                nightModeItem.setChecked(UIUtils.getNightMode() == AppCompatDelegate.MODE_NIGHT_YES);
                searchItem = menu1.findItem(R.id.actionOpenSearch);
                // mSearchView must be set before setupSearchView, which configures it.
                mSearchView = (SearchView) searchItem.getActionView();
                setupSearchView(searchItem);
            }
            for (int i = 0; i < resIds.length; i++) {
                MenuItem item = menu1.findItem(resIds[i]);
                if (item != null) {
                    Drawable newIcon = item.getIcon();
                    // mutating icons loaded from the drawables folder
                    newIcon.mutate().setColorFilter(getResources().getColor(R.color.secondary), PorterDuff.Mode.SRC_IN);
                    item.setIcon(newIcon);
                }
            }

        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // The list-mode item is shown checked when UIUtils reports mode 1; the event still goes on
        // to the superclass.
        if (itemId == R.id.list_mode) {
            int currentMode = UIUtils.getListMode(this);
            item.setChecked(currentMode == 1);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Names of all favourite topics in the order the adapter returns them; with none it returns an
     * empty array.
     */
    String[] getFavoritesTopics() {
        List<Topic> topics = getFavTopics();
        String[] favTpoics = new String[topics.size()];
        for (int i = 0; i < topics.size(); i++) {
            favTpoics[i] = topics.get(i).getTopicName();
        }
        return favTpoics;
    }

    public void onClickMenuActionSettings(MenuItem v) {
        startActivity(new Intent(ActionBarFragmentActivity.this, SettingsFragmentActivity.class));
    }

    /**
     * Flips the stored list mode between 0 and 1, for example 0 becomes 1, logged as "collapsed".
     * invalidateOptionsMenu rebuilds the menu, and the event_list_mode broadcast tells local
     * listeners to redraw.
     */
    public void onClickMenuActionListMode(MenuItem v) {
        int currentMode = SharedPreference.readInteger("list_mode", 0);
        int newMode = currentMode == 0 ? 1 : 0;
        SharedPreference.writeInteger("list_mode", newMode);
        invalidateOptionsMenu();
        Intent intent = new Intent("event_list_mode");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        String s = newMode == 1 ? "collapsed" : "regular";
        AnalyticsManager.log("Collapsed_mode_toggled", EventParameter.from("State", s));
        AnalyticsManager.setUserProperty("Summary view mode", s);

    }

    public void onClickMenuActionFeedback(MenuItem v) {
        startActivity(new Intent(ActionBarFragmentActivity.this, SendFeedbackActivity.class));

    }

    public void onClickMenuActionShare(MenuItem v) {
        new ShareLogic(this).showShareAppList();
        AnalyticsManager.log("User opened 'share app' from the side menu");

    }

    public void onClickMenuActionRate(MenuItem v) {
        try {
            // Opens this package's page through the store's URI scheme; with no app to handle it a
            // short toast is shown instead, and the tap is logged in both cases.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (ActivityNotFoundException anfe) {
            Toast.makeText(this, "Play store not installed on this phone.", Toast.LENGTH_SHORT).show();
        }
        AnalyticsManager.log("User tapped on rate the app (on the side menu)");
    }


    public void onClickMenuActionAboutUs(MenuItem v) {
        showAboutUsPage();
    }

    public void onClickMenuActionSpecial(MenuItem v) {
        Toast.makeText(getApplicationContext(), "Clicked Special", Toast.LENGTH_LONG).show();
    }

    public void onClickMenuActionMoreApps(MenuItem v) {
        Toast.makeText(getApplicationContext(), "Clicked MoreApps", Toast.LENGTH_LONG).show();

    }

    private void showAboutUsPage() {
        // Opens the about page as an article through CommonUtilities.readArticle.
        CommonUtilities.readArticle(this, "http://www.elnovik.com");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(STATE_SEARCH_TEXT, mLastSearchedString);
        // searchItem is null unless the tabs menu was inflated; then no expanded flag is saved and
        // the restore falls back to false.
        if (searchItem != null) {
            outState.putBoolean(STATE_SEARCH_VIEW_STATUS, searchItem.isActionViewExpanded());
        }
    }

    /**
     * Restores the last search text and expanded flag from the Bundle given to onCreate, with
     * defaults of an empty string and false when there is no saved state.
     */
    private void setupSearchView(MenuItem searchItem) {
        boolean wasOpen =  false;
        if (this.instaceState != null) {
            mLastSearchedString = this.instaceState.getString(STATE_SEARCH_TEXT, "");
            wasOpen = this.instaceState.getBoolean(STATE_SEARCH_VIEW_STATUS, false);
        }
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true; // Return true to expand action view
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing clears the remembered text, so a later save and restore starts with
                // an empty field.
                mLastSearchedString = "";
                return true;
            }
        });

        // With isAlwaysExpanded false, the default, the item collapses into its icon; a subclass
        // returning true keeps the field open.
        if (isAlwaysExpanded()) {
            mSearchView.setIconifiedByDefault(false);
        } else {
            searchItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        }

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        if (searchManager != null) {
            // Links the view to the searchable configuration for this component, if the system has
            // one for it.
            SearchableInfo info = searchManager.getSearchableInfo(this.getComponentName());
            mSearchView.setSearchableInfo(info);
        }

        // Re-expands the search view when it was open before the activity was recreated.
        if (wasOpen) {
            searchItem.expandActionView();
        }

        mSearchView.setOnQueryTextListener(this);
        // Posting defers setQuery until the view has been attached; passing false puts the
        // restored text in the field without submitting it again.
        mSearchView.post(new Runnable() {
            @Override
            public void run() {
                mSearchView.setQuery(mLastSearchedString, false);

            }
        });
    }

    /**
     * Hook for subclasses; the base version keeps the search view collapsible.
     */
    protected boolean isAlwaysExpanded() {
        return false;
    }

    /**
     * Keeps the last text typed in the search field
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        mLastSearchedString = newText;
        // Returning false leaves the SearchView's own handling of the change in place.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Only a query different from the last submitted one starts a search, so submitting "news"
        // twice in a row searches once; the action view then collapses.
        if (mSearchString != null && !mSearchString.equals(query)) {
            mSearchString = query;
            getSearchDataForTopic(query);
            if (searchItem != null) {
                searchItem.collapseActionView();
            }
        }
        return false;
    }

    /**
     * Empty hook that onQueryTextSubmit calls with each new query.
     */
    public void getSearchDataForTopic(String searchQuery) {
    }

    protected void onNavigationTabSelected(int tabId) {
    }

    /**
     * Sets the click listeners on the font plus and minus buttons
     */
    protected void setFontOnClickListeners(View layout) {
        // Get a reference to the font size buttons
        ImageView mImgFontPlus = (ImageView) layout.findViewById(R.id.imgFontPlus);
        // Both buttons must exist in the given layout, since the listeners are set without null
        // checks.
        ImageView mImgFontMinus = (ImageView) layout.findViewById(R.id.imgFontMinus);

        // The click listener
        View.OnClickListener mClickListener = new View.OnClickListener() {
            // One listener serves both buttons: it plays the zoom animation on the tapped view and
            // then calls changeFont with true for plus and false for minus.
            @Override
            public void onClick(View v) {
                // Do the animation
                v.startAnimation(extra_zoom_in_animation);

                // Change the font
                if (v.getId() == R.id.imgFontPlus)
                    changeFont(true);
                else if (v.getId() == R.id.imgFontMinus)
                    changeFont(false);
            }
        };

        // Attach the click listeners
        mImgFontPlus.setOnClickListener(mClickListener);
        mImgFontMinus.setOnClickListener(mClickListener);
    }

    /**
     * Empty hook that the font buttons call.
     */
    public void changeFont(boolean bIsFontPlus) {
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
        LOGI("Lifecycle", "onPause");
        IS_APP_IN_FOREGROUND = false;
        // Passing null removes every pending callback and message on mHandler, which stops the
        // polling chain; it does not restart on resume by itself.
        mHandler.removeCallbacksAndMessages(null);

    }

    private List<Topic> getFavTopics() {
        // Matches both favourite and favourite-and-read-later types, so a topic saved for later
        // still counts as a favourite.
        TopicDBAdapter mTopicDBAdapter = TopicDBAdapter.getInstance(this);
        List<Integer> listTopicTypes = new ArrayList<Integer>();
        listTopicTypes.add(Constants.FAVOURITE);
        listTopicTypes.add(Constants.FAVOURITE_AND_READ_LATER);
        return mTopicDBAdapter.getTopicsByTypeIn(listTopicTypes);
    }

    private List<Topic> getBlockedTopics() {
        TopicDBAdapter mTopicDBAdapter = TopicDBAdapter.getInstance(this);
        List<Integer> listTopicTypes = new ArrayList<Integer>();
        listTopicTypes.add(Constants.BLOCK);
        listTopicTypes.add(Constants.BLOCK_AND_READ_LATER);
        return mTopicDBAdapter.getTopicsByTypeIn(listTopicTypes);
    }

    @Override
    protected boolean onPrepareOptionsPanel(View view, Menu menu) {
        // Calls MenuBuilder's non-public setOptionalIconsVisible through reflection so overflow
        // items show their icons; the class is matched by simple name, and any failure is logged
        // and the menu is shown without icons.
        if (menu != null) {
            if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
                try {
                    Method m = menu.getClass().getDeclaredMethod(
                            "setOptionalIconsVisible", Boolean.TYPE);
                    m.setAccessible(true);
                    m.invoke(menu, true);
                } catch (Exception e) {
                    Log.e(getClass().getSimpleName(), "onMenuOpened...unable to set icons for overflow menu", e);
                }
            }
        }
        return super.onPrepareOptionsPanel(view, menu);
    }

    /**
     * Called when the OS is low on memory. This is needed to properly dispose of some of the current memory resources
     * used by the app.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Passes the system trim level on so Glide releases cached image memory to match.
        Glide.get(this).trimMemory(level);

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Empties Glide's memory caches entirely when the system is low on memory.
        Glide.get(this).clearMemory();

    }


    /**
     * Called from onResume only when the session id changed. Version name and code stay "" and 0
     * when the package lookup fails, and the database helper is opened only to read the size and
     * then closed.
     */
    private void sendAnalyticStartedEvent() {
        String versionName = "";
        int versionCode = 0;
        int androidVer = Build.VERSION.SDK_INT;
        int summaryMode = SharedPreference.readInteger("list_mode", 0);
        // These extras are read from the intent that launched this activity, so the event reports
        // how this screen was opened.
        boolean fromNotification = getIntent().getBooleanExtra("from_notification", false);
        String collapseKey = getIntent().getStringExtra("collapse_key");
        boolean fromWidget = getIntent().getBooleanExtra("from_widget", false);
        OrmDatabaseHelper helper = new OrmDatabaseHelper(this);
        long dbSize = helper.getDatabaseSize();
        helper.close();

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        AnalyticsManager.log("Analytics started",
                EventParameter.from("app versionName", versionName),
                EventParameter.from("language", LocaleManager.getInstance().getCurrentLocale().getNativeLang()),
                EventParameter.from("app versionCode", versionCode),
                EventParameter.from("from Notification", fromNotification),
                EventParameter.from("collapse key", collapseKey),
                EventParameter.from("from Widget", fromWidget),
                EventParameter.from("android Version", androidVer),
                EventParameter.from("Database size", dbSize),
                EventParameter.from("Summary mode", summaryMode == 0 ? "Standard" : "Collapsed"));


        // Stores user properties in the analytics SDK; summary mode 0 is reported as Standard and
        // any other value as Collapsed, matching the event above.
        final Identify identify = new Identify()
                .set("Summary view mode", summaryMode == 0 ? "Standard" : "Collapsed").set("Device language", Locale.getDefault().getDisplayLanguage())
                .set("Favorite topics", getFavoritesTopics())
                .set("Feed locale", LocaleManager.getInstance().getCurrentLocale().getLang())
                .set("Skip to site enabled",SharedPreference.readBoolean("skipToSiteEnabled", false) )
                .set("Push notifications enabled",SharedPreference.readBoolean("notificationsEnabled", true) )
                .set("Installer name", CommonUtilities.getInstallerName(getApplicationContext()));

        AnalyticsManager.setUserProperty(identify);
    }

    public void onClickRemoveAds(MenuItem item) {
        startActivity(new Intent(this, AdsRemovalActivity.class));
    }

    /**
     * Anchored to the toolbar and shown until dismissed; the action button is added only when both
     * its text and its listener are present.
     */
    void showSnackBar(String message, String actionString, View.OnClickListener onActionClicked) {
        final Snackbar snackbar = Snackbar.make(
                getToolbar(),
                message,
                Snackbar.LENGTH_INDEFINITE);
        if (!TextUtils.isEmpty(actionString) && onActionClicked != null) {
            snackbar.setAction(actionString, onActionClicked);
        }
        snackbar.setActionTextColor(Color.WHITE);
        snackbar.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2020 results also go to the invite manager; every result, 2020 included, is
        // then passed to SocialManager.
        if (requestCode == 2020) {
            MassiveInviteManager.getInstance(this).handleActivityResult(resultCode, data);
        }
        SocialManager.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onError(int status) {
        // Only logged; no ad managers are set up when the helper fails to connect.
        LOGW(LogUtils.TAG_MONETIZATION, "AdsRemovalHelper connection error " + status);
    }

    @Override
    public void onConnected() {

        LOGI(LogUtils.TAG_MONETIZATION, "Initializing ads managers");
        // Ad setup waits for the helper's connection, and subclasses do it by overriding
        // initAdManagers.
        initAdManagers();
    }

    protected void initAdManagers() {
        /* override this method to initialize your banner or interstitial ads managers */
    }

    public void onClickMenuActionNightMode(MenuItem item) {
        // Stored values 1 and 2 match AppCompatDelegate's MODE_NIGHT_NO and MODE_NIGHT_YES, and a
        // missing value counts as 1, so the first toggle turns night mode on.
        int currentMode = SharedPreference.readInteger("night_mode", 1);
        if (currentMode == 1) {
            SharedPreference.writeInteger("night_mode", 2);
        } else {
            SharedPreference.writeInteger("night_mode", 1);

        }
        // Re-reads the value from preferences so the mode applied and logged below is the stored
        // one.
        currentMode = SharedPreference.readInteger("night_mode", 1);
        AppCompatDelegate.setDefaultNightMode(currentMode);

        AnalyticsManager.log("Night mode toggled", EventParameter.from("Enabled", currentMode == 2));
        Intent intent = getIntent();
        // Relaunching the same intent with NEW_TASK and CLEAR_TASK rebuilds the task so every
        // screen is recreated under the new night mode.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        finish();
        startActivity(intent);
    }

    /**
     * Mark user profile event as seen
     *
     * @param intent
     */
    protected void markEngagementsAsSeen(Intent intent) {
        // Nothing happens unless the intent carries an engagement type.
        String engType = intent.getStringExtra("bundle_ug_type");

        if (!TextUtils.isEmpty(engType)) {
            // Missing ids and time default to 0 in the metadata passed on.
            long commentId = intent.getLongExtra("bundle_in_reply_to_id", 0);
            long itemId = intent.getLongExtra("bundle_rel_item_id", 0);
            long time = intent.getLongExtra("bundle_time", 0);

            EngagementMetadata engagementMetadata = new EngagementMetadata();
            engagementMetadata.setType(engType);
            engagementMetadata.setTime(time);
            engagementMetadata.setItemId(itemId);
            engagementMetadata.setCommentId(commentId);
            engagementMetadata.setClicked(true);
            engagementMetadata.setSeen(true);

            UserProfileManager.getInstance(this).markEngagementAsSeen(engagementMetadata);
            // Removing the type extra makes a repeat call with the same intent do nothing.
            intent.removeExtra("bundle_ug_type");
        }
    }
}
