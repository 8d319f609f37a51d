package com.elnovik;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.elnovik.fragments.CommentLoginDialog;
import com.elnovik.fragments.CommentTOSDialog;
import com.elnovik.fragments.ItemViewFragment;
import com.elnovik.model.RelatedItems;
import com.elnovik.nfa.ConfigFetcher;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.AppIndexUtils;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.AdsRemovalHelper;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Pages through articles with one ItemViewFragment each. Extras: bundle_key_id (the item ids),
 * bundle_index (the page to open), bundle_rel_item_id, bundle_showing_cluster and
 * bundle_comment_id (a comment to scroll to on the opened page, -1 for none). Below the pager a
 * comment box posts to the article of the current page.
 */
public class ItemViewActivity extends ActionBarFragmentActivity implements ItemViewActionListener,
        NativeAdsManager.INativeAdActivity {

    private ViewPager viewPager;
    private FragmentStatePagerAdapter pagerAdapter;
    /**
     * Comments at 0, item view at 1, full content at 2, the order ItemViewFragment reads them in.
     */
    private List<NativeAdsManager> managers;
    private CommentsManager commentsMgr;
    private EditText editComment;
    private ImageView sendComment;
    private ProgressBar commentProgress;
    /**
     * App indexing of the article shown. The index calls block on await(), so they run on one
     * background thread, in order.
     */
    private static final Executor INDEXING = Executors.newSingleThreadExecutor();
    private GoogleApiClient indexClient;
    private RelatedItems shownItem;

    /**
     * A failed post leaves the text in the box and makes sending possible again, and the error is
     * shown: sign-in or terms dialog, ban end, bad words.
     */
    private CommentsManager.BaseCommentListener commentsListener = new CommentsManager.BaseCommentListener() {
        @Override
        public void onError(int errorCode, Object... args) {
            commentProgress.setVisibility(View.GONE);
            sendComment.setVisibility(View.VISIBLE);
            if (errorCode == CommentsManager.ERROR_NOT_LOGGED_IN) {
                new CommentLoginDialog().show(getSupportFragmentManager(), CommentLoginDialog.TAG);
            } else if (errorCode == CommentsManager.ERROR_TOS_NOT_ACCEPTED) {
                // The login dialog asks for the terms as well.
                if (CommentsManager.isLoggedIn()) {
                    new CommentTOSDialog().show(getSupportFragmentManager(), "tos");
                }
            } else if (errorCode == CommentsManager.ERROR_USER_BANNED && args.length > 0 && args[0] instanceof Long) {
                Snackbar.make(editComment, getString(R.string.banned, DateTimeUtil.getBanTime((Long) args[0])), Snackbar.LENGTH_LONG).show();
            } else if (errorCode == CommentsManager.ERROR_BAD_WORDS) {
                Snackbar.make(editComment, R.string.error_soapbox_bad_words, Snackbar.LENGTH_LONG).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_view);
        setupActionBarItemView();

        final long[] ids = getIntent().getLongArrayExtra("bundle_key_id");
        final int index = getIntent().getIntExtra("bundle_index", 0);
        final boolean isShowingCluster = getIntent().getBooleanExtra("bundle_showing_cluster", true);
        final long commentId = getIntent().getLongExtra("bundle_comment_id", -1);

        // The pages ask for these managers as soon as their views exist.
        managers = Arrays.asList(new NativeAdsManager(this, ConfigFetcher.COMMENTS),
                new NativeAdsManager(this, ConfigFetcher.ITEM_VIEW),
                new NativeAdsManager(this, ConfigFetcher.FULL_CONTENT));

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        pagerAdapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return ItemViewFragment.getInstance(ids[position], isShowingCluster,
                        position == index ? commentId : -1);
            }

            @Override
            public int getCount() {
                return ids.length;
            }
        };
        viewPager.setAdapter(pagerAdapter);
        if (savedInstanceState == null) {
            viewPager.setCurrentItem(index);
        }

        commentsMgr = CommentsManager.getInstance(this);
        editComment = (EditText) findViewById(R.id.enter_comment);
        sendComment = (ImageView) findViewById(R.id.send_comment);
        commentProgress = (ProgressBar) findViewById(R.id.comment_progress);
        indexClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
        new ImageLoader(this).loadUserAvatar((ImageView) findViewById(R.id.enter_comment_avatar));
        findViewById(R.id.comment_box).setVisibility(CommentsManager.isEnabled() ? View.VISIBLE : View.GONE);
        sendComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RelatedItems currentItem = getCurrentFragment().getItem();
                String comment = editComment.getText().toString();
                // The page's item is null until it is loaded, and then nothing is posted.
                if (currentItem != null && commentsMgr.isValidComment(comment, currentItem.getItemID())) {
                    sendComment.setVisibility(View.GONE);
                    commentProgress.setVisibility(View.VISIBLE);
                    commentsMgr.post(comment, currentItem);
                }
            }
        });
    }

    private ItemViewFragment getCurrentFragment() {
        // Returns the page the adapter already holds for this position.
        return (ItemViewFragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem());
    }

    /**
     * Called by the page once a comment of this user has been added: the posted text is cleared.
     */
    public void hideCommentProgress() {
        if (commentProgress.getVisibility() == View.VISIBLE) {
            editComment.setText("");
        }
        commentProgress.setVisibility(View.GONE);
        sendComment.setVisibility(View.VISIBLE);
    }

    public void hideKeyboard() {
        imm.hideSoftInputFromWindow(editComment.getWindowToken(), 0);
    }

    @Override
    protected void initAdManagers() {
        // Called once the billing check is connected: the ads-free state is known now.
        boolean canShowAds = AdsRemovalHelper.canShowAdsCached();
        for (NativeAdsManager manager : managers) {
            manager.setCanShowAds(canShowAds);
        }
    }

    @Override
    public List<NativeAdsManager> getManagers() {
        return managers;
    }

    @Override
    public int currentPagerIndex() {
        return viewPager.getCurrentItem();
    }

    @Override
    public void onReadOnWebClicked(RelatedItems item) {
        CommonUtilities.redirectToSite(item, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called by the visible page once its article is loaded: the article shown before is left.
     */
    public void onItemShown(RelatedItems item) {
        index(shownItem, item, true);
        shownItem = item;
    }

    /**
     * Ends the index of the article left and starts the one of the article shown (either may be
     * null). The client is connected while the screen is started and disconnected at its stop.
     */
    private void index(final RelatedItems left, final RelatedItems shown, final boolean started) {
        INDEXING.execute(new Runnable() {
            @Override
            public void run() {
                if (started && !indexClient.isConnected()) {
                    indexClient.blockingConnect();
                }
                if (left != null) {
                    AppIndexUtils.indexEnd(indexClient, left);
                }
                if (shown != null) {
                    AppIndexUtils.indexStart(indexClient, shown);
                }
                if (!started) {
                    indexClient.disconnect();
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        commentsMgr.addListener(commentsListener);
        index(null, shownItem, true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        commentsMgr.removeListener(commentsListener);
        index(shownItem, null, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (NativeAdsManager manager : managers) {
            manager.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (NativeAdsManager manager : managers) {
            manager.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        for (NativeAdsManager manager : managers) {
            manager.onDestroy();
        }
        super.onDestroy();
    }
}
