/*
 * Shows one user's profile: avatar, tagline, social badge, and a tabbed pager whose pages are
 * reputation, badges and posts, for the user named by the display name, network, user name and
 * server key in the Intent. On each start with no profile held, fetchDataAsync runs
 * UserProfileAndPostsTask. onSuccess stores the profile and posts, sends them out as local
 * broadcasts, writes the counts into the tab titles and shows the tagline. Only the profile
 * survives recreation through onSaveInstanceState, so a restored activity skips the fetch. Tab and
 * page positions are mirrored in right-to-left layouts, and only the signed-in user can edit the
 * tagline.
 */
package com.elnovik;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnovik.fragments.EditTaglineDialog;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.grow.userprofile.UserProfilePagerAdapter;
import com.elnovik.model.Badge;
import com.elnovik.model.SoapboxEntry;
import com.elnovik.model.UserProfile;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SocialManager;
import com.elnovik.social.UserProfileManager;
import com.elnovik.tasks.TaskListener;
import com.elnovik.tasks.UserProfileAndPostsTask;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.UIUtils;

import java.util.ArrayList;

public class UserProfileActivity extends AppCompatActivity implements TaskListener<UserProfileAndPostsTask.Response> {

    private ImageView mAvatar;
    private ImageView mSocialBadge;
    private ImageView mProfileBackground;
    private TextView tagline;
    private ContentLoadingProgressBar mProgressBar;
    private String networkName;
    private String userName;
    private String displayName;
    private String serverKey;
    private UserProfileManager mUserProfileManager;
    private UserProfileAndPostsTask task;
    private ArrayList<SoapboxEntry> userPosts;
    private UserProfile mUserProfile;
    private Toolbar mToolbar;
    private TabLayout tabLayout;
    private CollapsingToolbarLayout collapsingToolbarLayout;
    private ViewPager viewPager;
    /**
     * True when the profile belongs to the signed-in user. It enables tagline editing and the
     * social badge, and it counts dusty badges in the badges tab.
     */
    private boolean isCurrentUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);
        getWindow().getDecorView().setBackgroundColor(ContextCompat.getColor(this, R.color.default_bg));
        displayName = getIntent().getStringExtra("bundle_display_name");
        networkName = getIntent().getStringExtra("bundle_network_name");
        userName = getIntent().getStringExtra("bundle_username");
        serverKey = getIntent().getStringExtra("bundle_server_key");
        isCurrentUser = CommentsManager.isCurrentUser(userName);

        mUserProfileManager = UserProfileManager.getInstance(this);

        mToolbar = getToolbar();
        setSupportActionBar(mToolbar);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);

        if (UIUtils.isLollipopAndAbove()) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new UserProfilePagerAdapter(this, getSupportFragmentManager(), displayName, isCurrentUser));
        // Keeps up to two pages on either side of the current one alive instead of recreating them
        // on each swipe.
        viewPager.setOffscreenPageLimit(2);

        if (getIntent().getBooleanExtra("showBadges", false)) {
            // With three pages, position 1 is the middle page, so it is the badges tab in both
            // left-to-right and mirrored layouts. The extra is removed so later reads of this
            // Intent no longer ask for the badges tab.
            int badgesTabPosition = 1;
            getIntent().removeExtra("showBadges");
            viewPager.setCurrentItem(badgesTabPosition);
        } else if (CommonUtilities.isRTL()) {
            // By default, start the pager from the right in case of RTL for points
            viewPager.setCurrentItem(viewPager.getAdapter().getCount() - 1);
        }

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Page 0 (reputation) is never logged; in RTL the pages are mirrored.
                int page = CommonUtilities.isRTL() ? viewPager.getAdapter().getCount() - 1 - position : position;
                // With three pages in RTL, position 0 maps to page 2 and logs "posts", while
                // position 2 maps to page 0 and logs nothing.
                if (page > 0)
                    AnalyticsManager.log(String.format("User profile %1$s opened", (page == 1 ? "badges" : "posts")), EventParameter.from("Self", isCurrentUser));

                // Every page change, logged or not, sends an ACTION_PAGE_SELECT local broadcast
                // with no extras.
                Intent i = new Intent("ACTION_PAGE_SELECT");
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
            }
        });
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setSelectedTabIndicatorColor(Color.parseColor("#FFFFFF"));
        tagline = (TextView) findViewById(R.id.text_user_tagline);
        tagline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the owner gets the edit dialog; before the profile has loaded, it opens
                // with an empty tagline.
                if (isCurrentUser) {
                    String tagline = "";
                    if (mUserProfile != null)
                        tagline = mUserProfile.tagline;

                    EditTaglineDialog.newInstance(tagline).show(getSupportFragmentManager(), EditTaglineDialog.class.getSimpleName());
                }
            }
        });

        mAvatar = (ImageView) findViewById(R.id.user_avatar);
        mSocialBadge = (ImageView) findViewById(R.id.social_badge);
        new ImageLoader(this).loadUserAvatar(mAvatar, networkName, userName);
        // The network mark shows only for the signed-in, non-anonymous user on Facebook or
        // Twitter, and any other network hides it. For other users it keeps the visibility set in
        // the layout.
        if (isCurrentUser && !CommentsManager.isLoggedInAnonymously()) {
            mSocialBadge.setVisibility(View.VISIBLE);
            if (CommentsManager.getNetworkName().equals("Facebook")) {
                mSocialBadge.setImageResource(R.drawable.socialmark_fb);
            } else if (CommentsManager.getNetworkName().equals("Twitter")) {
                mSocialBadge.setImageResource(R.drawable.socialmark_twitter);
            } else {
                mSocialBadge.setVisibility(View.INVISIBLE);
            }
        }
        mProfileBackground = (ImageView) findViewById(R.id.profile_bg);
        // Tints the background with the primary color in OVERLAY mode.
        mProfileBackground.setColorFilter(getResources().getColor(R.color.primary), PorterDuff.Mode.OVERLAY);

        mProgressBar = (ContentLoadingProgressBar) findViewById(R.id.progress);
        collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        collapsingToolbarLayout.setScrimsShown(true);
        collapsingToolbarLayout.setTitleEnabled(true);
        collapsingToolbarLayout.setTitle(displayName);

        // On recreation the saved profile restores the tagline and tab counts, and onStart then
        // finds a profile and hides the progress bar instead of fetching.
        if (savedInstanceState != null) {
            mUserProfile = savedInstanceState.getParcelable("bundle_up");
            if (mUserProfile != null) {
                updateTagline(mUserProfile.tagline);
            }
            updateTabsTexts();
        }
    }

    /**
     * Finds the toolbar once, makes it the action bar and caches it; onError also uses it as the
     * snackbar anchor.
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
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            // The up arrow acts like back.
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    /**
     * Shows the progress bar and runs the task on the shared thread pool rather than the serial
     * default executor, so it doesn't queue behind other AsyncTasks. Each call replaces task, and
     * the retry in onError calls it again.
     */
    void fetchDataAsync() {
        mProgressBar.show();
        task = new UserProfileAndPostsTask(this, networkName, serverKey, userName, this);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the profile is saved; userPosts is not, so a restored activity has no posts count
        // until a new fetch.
        if (mUserProfile != null) {
            outState.putParcelable("bundle_up", mUserProfile);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A load cut off here is started again by onStart, because mUserProfile is still null.
        if (task != null) task.cancel(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mUserProfile == null) {
            fetchDataAsync();
        } else {
            mProgressBar.hide();
        }
    }

    /**
     * Sends two local broadcasts: EVENT_UP_DATA carrying the profile under bundle_up, and
     * bundle_sp_entries carrying the posts under the same name. onSuccess calls it before the tabs
     * are updated.
     */
    public void broadcastValues() {
        Intent intent = new Intent("EVENT_UP_DATA");
        intent.putExtra("bundle_up", mUserProfile);
        // The feed takes EVENT_UP_DATA as the signed-in user's profile; another user's is marked.
        intent.putExtra("bundle_other_user", !isCurrentUser);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        Intent intent2 = new Intent("bundle_sp_entries");
        intent2.putParcelableArrayListExtra("bundle_sp_entries", userPosts);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent2);
    }

    public void updateTabsTexts() {
        if (tabLayout != null) {
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                // i is the logical page index, and in RTL it is mapped to the mirrored tab, so
                // with three tabs i = 0 (reputation) lands on tab 2.
                if (CommonUtilities.isRTL()) {
                    tab = tabLayout.getTabAt(tabLayout.getTabCount() - 1 - i);
                }
                if (tab != null) {
                    if (i == 0 && mUserProfile != null) {
                        // The tab title becomes a span of the count and its label, shown in the
                        // big-text custom tab layout.
                        Spannable text = UIUtils.getTitleSubtitleSpannable(String.valueOf(mUserProfile.totalPoints), getString(R.string.reputation), true, 1.5f);
                        tab.setCustomView(R.layout.tab_layout_big_text);
                        tab.setText(text);
                    }
                    if (i == 1 && mUserProfile != null && mUserProfile.badges != null) {
                        int badgeCount = 0;
                        // Counts badges of level 1 or higher and skips super-fan badges that the
                        // manager hides for their subsystem; for other users, dusty badges are
                        // also left out. For owned levels 0, 2 and 1 (dusty), the owner sees 2 and
                        // others see 1.
                        for (Badge badge : mUserProfile.badges) {
                            if (badge.ownedLevel >= 1){
                                if (!badge.isSuperFan() || mUserProfileManager.canShowSuperfanBadge(badge.getSubsystem())){
                                    if (isCurrentUser){
                                        badgeCount++;
                                    }else if (!badge.dusty){
                                        badgeCount++;
                                    }
                                }
                            }
                        }
                        Spannable text = UIUtils.getTitleSubtitleSpannable(String.valueOf(badgeCount), getString(R.string.badges), true, 1.5f);
                        tab.setCustomView(R.layout.tab_layout_big_text);
                        tab.setText(text);
                    }
                    // Posts are counted by list size, and this tab is skipped while userPosts is
                    // null.
                    if (i == 2 && userPosts != null) {
                        Spannable text = UIUtils.getTitleSubtitleSpannable(String.valueOf(userPosts.size()), getString(R.string.posts), true, 1.5f);
                        tab.setCustomView(R.layout.tab_layout_big_text);
                        tab.setText(text);
                    }
                }
            }
        }
    }

    @Override
    public void onSuccess(UserProfileAndPostsTask.Response result) {
        mUserProfile = result.userProfile;
        // result.posts must be an ArrayList at runtime, or this cast throws ClassCastException.
        userPosts = (ArrayList<SoapboxEntry>) result.posts;
        broadcastValues();
        updateTabsTexts();
        mProgressBar.hide();

        // result.userProfile is dereferenced here, so a success must carry a profile.
        updateTagline(mUserProfile.tagline);
    }

    /**
     * Public so other code can push a new tagline. It writes the text into the held profile, so
     * the text is saved with the profile and reused by the edit dialog. The owner sees a hint when
     * the tagline is empty, while for another user an empty tagline makes the view invisible but
     * keeps its space.
     */
    public void updateTagline(String tagline){
        if (mUserProfile != null){
            mUserProfile.tagline = tagline;
        }
        if (isCurrentUser){
            if (!TextUtils.isEmpty(tagline)){
                this.tagline.setText(tagline);
            }
            else{
                this.tagline.setHint(getString(R.string.tagline_hint));
            }
        }
        else{
            if (!TextUtils.isEmpty(tagline)){
                this.tagline.setText(tagline);
            }
            else {
                this.tagline.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onError() {
        mProgressBar.hide();
        // The error snackbar is anchored to the toolbar and offers a retry that starts a fresh
        // fetch.
        Snackbar.make(getToolbar(), R.string.unknown_error, Snackbar.LENGTH_LONG)
                .setAction(R.string.retry, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fetchDataAsync();
                    }
                }).setActionTextColor(Color.WHITE).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is also passed on to SocialManager.
        SocialManager.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }
}
