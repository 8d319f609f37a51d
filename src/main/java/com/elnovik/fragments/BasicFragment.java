/*
 * Base for a fragment that lists news clusters in a RecyclerView, with an empty-state view, a
 * progress bar and swipe-to-refresh, and that reacts to app-wide local broadcasts. onAttach stores
 * the host as MainActivity. onCreate then picks the tab name, registers one receiver for twelve
 * actions and creates the cluster list. A subclass calls initViews to bind the views and build the
 * adapter, and data arrives through showClusterData, which keeps loadedClusters in step with the
 * adapter. The receiver turns each event into a refresh, a local adapter filter or a subclass
 * hook, and onDestroy unregisters it.
 */
package com.elnovik.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.util.ViewPreloadSizeProvider;
import com.elnovik.ActionBarFragmentActivity;
import com.elnovik.MainActivity;
import com.elnovik.R;
import com.elnovik.data.DataManager;
import com.elnovik.database.ItemMetaDataDbAdapter;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.grow.GrowManager;
import com.elnovik.grow.massiveinvite.MassiveInviteManager;
import com.elnovik.grow.userprofile.infeeds.InFeedItem;
import com.elnovik.grow.userprofile.infeeds.NextBadgeInFeedItem;
import com.elnovik.grow.userprofile.infeeds.TotalPointInFeedItem;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Badge;
import com.elnovik.model.Clusters;
import com.elnovik.model.InFeed;
import com.elnovik.model.Photo;
import com.elnovik.model.RelatedItems;
import com.elnovik.model.Topic;
import com.elnovik.model.UserProfile;
import com.elnovik.nfa.SummaryAdConsumer;
import com.elnovik.tasks.RegisterNotificationIdTaskV7;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.v2.DividerItemDecoration;
import com.elnovik.viewadapters.v2.RecyclerViewPreloader;
import com.elnovik.viewadapters.v2.SummaryViewAdapter;
import com.elnovik.viewadapters.v2.VerticalSpaceItemDecoration;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;
import com.elnovik.views.LongTapOnSummaryItemDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Abstract list screen: subclasses supply the empty-state texts and fetchData, and the click
 * callbacks of SummaryViewAdapter are answered here.
 */
public abstract class BasicFragment extends Fragment implements SummaryViewAdapter.SummaryClickListener {

    /**
     * Created in onCreate with the list mode read at that moment.
     */
    protected ImageLoader imgLoader;
    protected RecyclerView recyclerView;
    protected SummaryViewAdapter adapter;
    /**
     * Host activity, set in onAttach; null until then, so every method that reaches it needs the
     * fragment attached.
     */
    protected MainActivity activity;
    protected ProgressBar progressBar;
    protected TextView mEmptyTextTitle;
    protected TextView mEmptyTextSubtitle;
    protected ViewGroup mEmpty;
    protected SwipeRefreshLayout mSwipeToRefresh;
    /**
     * Used by getApiUrl as the topic for topic URLs and compared against the all-topics string;
     * saved under selected_topic.
     */
    protected String selectedTopicName;
    /**
     * Set in onCreate from saved state (default all_news) or from the host's selected tab; it
     * drives URL choice, analytics labels and how topic events are handled.
     */
    protected String selectedTabName;
    /**
     * Last value passed to setUserVisibleHint; separate from Fragment.isVisible(), which
     * showEmptyText calls.
     */
    protected boolean isVisible;

    /**
     * Inflated without a parent in initViews and handed to the adapter as its loading-completed
     * view.
     */
    private View allDoneView;
    @Nullable
    protected ArrayList<Topic> relatedTopics;
    protected String TAG = "BasicFragment";
    /**
     * List mode from UIUtils.getListMode: 0 selects the spacing decoration and any other value the
     * divider; resizeFont treats 1 as the collapsed mode.
     */
    int mListMode;
    /**
     * Created in onCreate with room for 50; refresh and showClusterData change it together with
     * the adapter, and getItemViewsIds reads it.
     */
    protected List<Clusters> loadedClusters;
    /**
     * Shared by the adapter and the scroll preloader so both work from the same measured view
     * size.
     */
    private ViewPreloadSizeProvider<Photo> preLoadSizeProvider;
    /**
     * Built once in initViews; updateRecyclerDecoration keeps exactly one of these two attached.
     */
    private RecyclerView.ItemDecoration spaceDecoration;
    private RecyclerView.ItemDecoration dividerDecoration;

    /**
     * Delegates to the host, so it is only valid after onAttach.
     */
    protected int getSelectedPerspective() {
        return activity.getSelectedPerspective();
    }

    /**
     * This is called whenever the list mode updates.
     */
    void onListModeChanged() {
        // To be overriden by subclasses
    }

    /**
     * The broadcast receiver let us know about "message" to update the data.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        // Each action below is tested in turn by its own if, so one intent runs every block whose
        // action matches.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handlers call getString and getActivity, which need an attached fragment, so events
            // arriving while detached are dropped.
            if (!isAdded()) {
                return;
            }

            LogUtils.LOGI(TAG, "New event " + intent.getAction());
            // Refreshes when on My Topics and the change is not a block, or when it came from the
            // drawer. Otherwise a block only filters the loaded clusters locally. Example: a block
            // while on All News filters without reloading; a non-block change on All News that is
            // not from the drawer does nothing.
            if (intent.getAction().equals("event_topics_changed")) {
                boolean blocked = intent.getBooleanExtra("topic_block", false);
                boolean fromDrawer = intent.getBooleanExtra("event_from_drawer", false);
                if ((selectedTabName.equals(getString(R.string.my_topics)) && !blocked) || fromDrawer)
                    refresh(true);
                else if (adapter != null && blocked) {
                    adapter.filterBlockedTopics();
                    if (adapter.getClusters().isEmpty())
                        showEmptyText();
                }
            }

            // Any non-block source change reloads; a blocked source is removed from the loaded
            // clusters locally, showing the empty view if nothing is left.
            if (intent.getAction().equals("event_sources_changed")) {
                boolean blocked = intent.getBooleanExtra("blocked_source", false);
                if (!blocked)
                    refresh(true);
                else if (adapter != null) {
                    adapter.filterBlockedSources();
                    if (adapter.getClusters().isEmpty())
                        showEmptyText();
                }
            }

            // Re-reads the mode and swaps decorations before the hooks so subclasses and the
            // adapter see the new mode.
            if (intent.getAction().equals("event_list_mode")) {
                mListMode = UIUtils.getListMode(context);
                updateRecyclerDecoration();
                if (adapter != null) {
                    if (adapter.getClusters().isEmpty())
                        showEmptyText();
                    onListModeChanged();
                    adapter.onListModeChanged();
                }
            }
            if (intent.getAction().equals("event_font")) {
                resizeFont();
            }
            if (intent.getAction().equals("event_remove_gi")) {
                LogUtils.LOGI(TAG, "New event : remove grow item");
                // Removes the grow item whose type comes from the grow_item_type extra.
                int type = intent.getIntExtra("grow_item_type", 3002);
                if (adapter != null)
                    adapter.removeGrowItem(type);
            }

            if (intent.getAction().equals("event_language_changed")) {
                LogUtils.LOGI(TAG, "New event : lang changed");
                // The cached clusters for this tab, topic and perspective are emptied first so the
                // refresh does not keep clusters loaded under the old language.
                DataManager.getInstance().getClusters(selectedTabName, selectedTopicName, getSelectedPerspective()).clear();
                refresh(true);
            }
            if (intent.getAction().equals("EVENT_UP_DATA")) {
                LogUtils.LOGI(TAG, "New event user profile ");

                UserProfile userProfile = intent.getParcelableExtra("bundle_up");
                // Ignored without a profile or adapter, or when the profile belongs to another
                // user (bundle_other_user).
                if (userProfile == null || adapter == null || intent.getBooleanExtra("bundle_other_user", false))
                    return;

                // With an explicit in-feed list, one item is built per InFeed and each is added
                // only if GrowManager.canAddItem allows it.
                if (intent.getExtras().containsKey("bundle_infeeds")) {
                    ArrayList<InFeed> inFeeds = intent.getParcelableArrayListExtra("bundle_infeeds");
                    for (InFeed inFeed : inFeeds) {
                        InFeedItem item = InFeedItem.create(userProfile, inFeed);
                        if (GrowManager.canAddItem(item))
                            adapter.addGrowItem(item);
                    }
                } else {
                    // Without a list, an item is added only when randInt(1, 10) returns 1 or 2. A
                    // next-badge item is used if a badge exists with progress at least 0.4,
                    // otherwise a total-points item; e.g. progress 0.35 gives total points.
                    if (CommonUtilities.randInt(1, 10) <= 2) {
                        Badge badge = InFeedItem.getNextUpdateBadge(userProfile);
                        if (badge != null && (badge.getProgress(userProfile) >= 0.4)) {
                            InFeed inFeed = new InFeed(InFeed.TYPE_NEXT_BADGE);
                            NextBadgeInFeedItem inFeedItem = new NextBadgeInFeedItem(userProfile, inFeed, badge);
                            if (GrowManager.canAddItem(inFeedItem))
                                adapter.addGrowItem(inFeedItem);
                        } else {
                            InFeed inFeed = new InFeed(InFeed.TYPE_TOTAL_POINTS);
                            TotalPointInFeedItem totalPointsItem = new TotalPointInFeedItem(userProfile, inFeed);
                            if (GrowManager.canAddItem(totalPointsItem))
                                adapter.addGrowItem(totalPointsItem);
                        }
                    }
                }
            }
            // Runs after the earlier event_list_mode block for the same intent, so the decoration
            // is updated again and the adapter also gets a full notifyDataSetChanged.
            if (intent.getAction().equals("event_list_mode")) {
                mListMode = UIUtils.getListMode(context);
                if (adapter != null) {
                    if (adapter.getClusters().isEmpty())
                        showEmptyText();
                    updateRecyclerDecoration();
                    adapter.notifyDataSetChanged();
                }
            }
            // Reloads read state from the database for all items, then rebinds the one article
            // when itemID is present (-1 means absent).
            if (intent.getAction().equals("EVENT_READ_ITEM_CHANGED") ||
                    intent.getAction().equals("EVENT_ITEM_TAGGED")) {
                LogUtils.LOGI(TAG, "New event : read state changed");
                updateReadItems();
                long itemId = intent.getLongExtra("itemID", -1);
                if (adapter != null && itemId != -1) {
                    adapter.notifyOnArticleChanged(itemId);
                }
            }

            if (intent.getAction().equals("event_infeed_seen")) {
                // The type defaults to -1 when missing and is passed to the subclass hook.
                int type = intent.getIntExtra("type", -1);
                onInFeedSeen(type);
            }

            // Does nothing without a status; otherwise picks the progress hook if the user started
            // the challenge, else the promoter hook.
            if (intent.getAction().equals("massive_invite_active")) {
                MassiveInviteManager mgr = MassiveInviteManager.getInstance(getContext());
                MassiveInviteManager.Status status = mgr.getStatus();
                if (status != null) {
                    if (mgr.hasUserStartedChallenge()) {
                        addMassiveInviteProgress();
                    } else {
                        addMassiveInvitePromoter();
                    }
                }
            }

            if (intent.getAction().equals("event_perspective_changed") && isAdded() && !isDetached()) {
                boolean isUserAction = intent.getBooleanExtra("user_action", false);
                // The hook runs before refresh so a subclass can adjust its state before the list
                // is reloaded.
                onPerspectiveChanged(isUserAction);
                refresh(true);
            }
        }
    };

    /**
     * Hook called from the perspective-changed event, just before refresh(true).
     */
    protected void onPerspectiveChanged(boolean isUserAction) {
        //To Be overridden by subclasses
    }

    /**
     * Shown as the title of the empty view by showEmptyText.
     */
    public abstract String getEmptyTextTitle();

    /**
     * Shown as the subtitle of the empty view when the subtitle view exists.
     */
    public abstract String getEmptyTextSubtitle();

    /**
     * Both decorations are removed first so repeated calls never stack them. It does nothing
     * before initViews has set recyclerView.
     */
    private void updateRecyclerDecoration() {
        if (recyclerView != null) {
            recyclerView.removeItemDecoration(spaceDecoration);
            recyclerView.removeItemDecoration(dividerDecoration);
            // list mode 0 gets spacing, the other modes get dividers
            if (mListMode == 0) {
                recyclerView.addItemDecoration(spaceDecoration);
            } else {
                recyclerView.addItemDecoration(dividerDecoration);
            }
        }
    }

    /**
     * Loads this fragment's data; implemented by subclasses.
     */
    public abstract void fetchData();

    /**
     * Reads read-later item ids and the read-cluster map from ItemMetaDataDbAdapter and passes
     * both to the adapter; used on resume and on read or tag events.
     */
    protected void updateReadItems() {
        List<Long> readIds = ItemMetaDataDbAdapter.getInstance(getActivity()).getReadLaterItemsIds();
        HashMap<Long, boolean[]> readClustersMap = ItemMetaDataDbAdapter.getInstance(getActivity()).getReadClusterMap();
        if (adapter != null)
            adapter.updateReadItems(readIds, readClustersMap);
    }

    /**
     * Update the fonts to show the updated size.
     */
    public void resizeFont() {
        // The increment comes from font_size, or from font_size_collapsed when the list mode is 1;
        // mListMode is refreshed here as a side effect.
        int fontIncrement = SharedPreference.readInteger("font_size", 0);
        mListMode = UIUtils.getListMode(getActivity());
        if (mListMode == 1)
            fontIncrement = SharedPreference.readInteger("font_size_collapsed", 0);
        float defSize = getActivity().getResources().getDimensionPixelSize(R.dimen.text_size_big);
        float sp = CommonUtilities.pixelsToSp(getActivity(), defSize);
        float f = sp + fontIncrement;

        // The adapter re-applies the font size to its rows.
        if (adapter != null)
            adapter.updateFontSize();
    }

    /**
     * Clear the loaded data from the list view
     */
    public void refresh(boolean forceRefresh) {
        loadedClusters.clear();
        adapter.clear();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment saved while hidden is hidden again through a new transaction, and the tab
        // falls back to all_news if none was saved.
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean("hidden", false))
                getFragmentManager().beginTransaction().hide(this).commit();
            selectedTabName = savedInstanceState.getString("selected_tab", getString(R.string.all_news));
        } else {
            // On first creation the tab comes from the host, which onAttach has already stored.
            selectedTabName = activity.getSelectedTab();
        }

        // Registers for all twelve actions handled by mMessageReceiver; onDestroy unregisters it.
        IntentFilter filter = new IntentFilter("event_topics_changed");
        filter.addAction("event_font");
        filter.addAction("EVENT_READ_ITEM_CHANGED");
        filter.addAction("event_list_mode");
        filter.addAction("event_sources_changed");
        filter.addAction("event_remove_gi");
        filter.addAction("event_language_changed");
        filter.addAction("EVENT_UP_DATA");
        filter.addAction("event_infeed_seen");
        filter.addAction("massive_invite_active");
        filter.addAction("EVENT_ITEM_TAGGED");
        filter.addAction("event_perspective_changed");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, filter);
        // The list mode is read before the ImageLoader is created because it is passed to it.
        mListMode = UIUtils.getListMode(getActivity());
        imgLoader = new ImageLoader(getActivity(), mListMode);
        loadedClusters = new ArrayList<>(50);
    }

    /**
     * Showing the progress bar hides both the list and the empty view. Hiding it reveals the list
     * only when the empty view is not visible, so an empty state from showEmptyText stays on
     * screen. Needs initViews to have run.
     */
    public void showProgress(boolean toShow) {
        LogUtils.LOGI("SHOW_PROG", "" + toShow);
        if (toShow) {
            recyclerView.setVisibility(View.GONE);
            hideEmptyText();
            if (progressBar != null)
                progressBar.setVisibility(View.VISIBLE);
        } else {
            if (mEmpty.getVisibility() != View.VISIBLE)
                recyclerView.setVisibility(View.VISIBLE);
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads read state from the database and rebinds every row on each resume.
        updateReadItems();
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate; the scroll listeners cleared include the
        // preloader added in initViews.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        if (recyclerView != null) {
            recyclerView.clearOnScrollListeners();
        }
        super.onDestroy();
    }

    /*
     * Initialize the views
     */
    public void initViews(View v, @Nullable final SummaryAdConsumer consumer) {
        recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
        progressBar = (ProgressBar) v.findViewById(R.id.progress_bar_fragment);
        mEmpty = (ViewGroup) v.findViewById(R.id.empty_view);
        mEmptyTextTitle = (TextView) v.findViewById(R.id.text_empty_title);
        mEmptyTextSubtitle = (TextView) v.findViewById(R.id.text_empty_subtitle);
        mSwipeToRefresh = (SwipeRefreshLayout) v.findViewById(R.id.swipe_view);
        preLoadSizeProvider = new ViewPreloadSizeProvider<>();
        adapter = new SummaryViewAdapter(getActivity(), consumer, this, preLoadSizeProvider);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The spacing between rows comes from converting 16 with CommonUtilities.getSizeInDp.
        int space = CommonUtilities.getSizeInDp(getContext(), 16);
        spaceDecoration = new VerticalSpaceItemDecoration(space);
        dividerDecoration = new DividerItemDecoration(getContext());
        updateRecyclerDecoration();
        recyclerView.setAdapter(adapter);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        allDoneView = LayoutInflater.from(getActivity()).inflate(R.layout.all_done_view, null, false);
        adapter.setLoadingCompletedView(allDoneView);
        RecyclerViewPreloader<Photo> preImageLoader = new RecyclerViewPreloader<>(adapter, preLoadSizeProvider, 3);
        recyclerView.addOnScrollListener(preImageLoader);
    }

    /**
     * No drawable by default; subclasses override to show one above the empty title.
     */
    public Drawable getEmptyDrawable() {
        return null;
    }

    /**
     * Besides hiding the empty view, it shows the host's perspectives when the host allows it.
     */
    public void hideEmptyText() {
        mEmpty.setVisibility(View.GONE);
        if (activity.shouldShowPerspectives())
            activity.showPerspectives();
    }

    /**
     * Hides the list, fills the title and optional subtitle, puts getEmptyDrawable above the title
     * with a padding of 32 converted by getSizeInDp, and runs onEmptyViewShown only while the
     * fragment is visible.
     */
    public void showEmptyText() {
        recyclerView.setVisibility(View.GONE);
        mEmpty.setVisibility(View.VISIBLE);
        mEmptyTextTitle.setText(getEmptyTextTitle());
        if (mEmptyTextSubtitle != null) mEmptyTextSubtitle.setText(getEmptyTextSubtitle());
        mEmptyTextTitle.setVisibility(View.VISIBLE);

        mEmptyTextTitle.setCompoundDrawablesWithIntrinsicBounds(null, getEmptyDrawable(), null, null);
        mEmptyTextTitle.setCompoundDrawablePadding(CommonUtilities.getSizeInDp(getActivity(), 32));

        if (isVisible())
            onEmptyViewShown();
    }

    /**
     * Expands the host's app bar (id appbar) if the host has one.
     */
    protected void onEmptyViewShown() {
        AppBarLayout appBarLayout = (AppBarLayout) activity.findViewById(R.id.appbar);
        if (appBarLayout != null) {
            appBarLayout.setExpanded(true);
        }
    }

    protected boolean isShowingEmptyView() {
        return mEmpty.getVisibility() == View.VISIBLE;
    }

    /**
     * Branches are tested in order: All News, then My Topics with All Topics, then Notifications,
     * else a topic URL for selectedTopicName, which also covers My Topics with one topic chosen.
     * For notifications a summaryID extra on the host's intent, 0 meaning absent, is appended;
     * e.g. 42 adds "?summaryID=42".
     */
    public String getApiUrl(int from, int recordsToFetch, int perspective) {
        String apiUrl;
        LocaleManager localeManager = LocaleManager.getInstance();
        if (selectedTabName.equals(getResources().getString(R.string.all_news))) {
            apiUrl = localeManager.getAllNewsURL(from, recordsToFetch, perspective);
        } else if (selectedTabName.equals(getResources().getString(R.string.my_topics))
                && selectedTopicName.equals(getResources().getString(R.string.all_topics))) {
            if (relatedTopics == null)
                relatedTopics = generateFavTopicsList();
            apiUrl = localeManager.getMyTopicsURL(from, recordsToFetch, perspective, relatedTopics);
        } else if (selectedTabName.equals(getResources().getString(R.string.notifications))) {
            apiUrl = localeManager.getNotificationsURL(from, recordsToFetch);
            long summaryID = getActivity().getIntent().getLongExtra("summaryID", 0);
            if (summaryID != 0)
                apiUrl += "?summaryID=" + summaryID;
        } else
            apiUrl = localeManager.getTopicURL(from, recordsToFetch, selectedTopicName, perspective);
        LogUtils.LOGI("Api URL :", apiUrl);
        return apiUrl;
    }

    /**
     * Collects the topics whose type is 0 or 3 from TopicDBAdapter; the cast assumes the returned
     * list is an ArrayList.
     */
    public ArrayList<Topic> generateFavTopicsList() {
        TopicDBAdapter mTopicDBAdapter = TopicDBAdapter.getInstance(getActivity());
        List<Integer> listTopicTypes = new ArrayList<>();
        listTopicTypes.add(0);
        listTopicTypes.add(3);

        return (ArrayList<Topic>) mTopicDBAdapter
                .getTopicsByTypeIn(listTopicTypes);

    }

    /**
     * The host must be a MainActivity; any other context fails here with a ClassCastException
     * naming it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            activity = (MainActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " This fragment activity must be TabsFragmentActivity ");
        }
    }

    /**
     * Case-insensitive match against the My Topics string.
     */
    public boolean isMyNewsTopic() {
        return selectedTabName.equalsIgnoreCase(getString(R.string.my_topics));
    }

    /**
     * Case-insensitive match against the Read Later string.
     */
    public boolean isSavedItemsTopic() {
        return selectedTabName.equalsIgnoreCase(getString(R.string.read_later));
    }

    public void showClusterData(List<Clusters> data, boolean isRefresh) {
        // On refresh loadedClusters and the adapter are emptied before the new data is added.
        if (isRefresh) {
            loadedClusters.clear();
            adapter.clear();
        }
        // New clusters are appended to both lists in the same order, and the empty view is hidden
        // even when data is empty.
        loadedClusters.addAll(data);
        adapter.addClusters(data);
        hideEmptyText();
    }

    /**
     * Logs "User changed view" with the item count and a label for the tab; any unrecognised tab
     * is logged as one of the user's topics along with the tab name.
     */
    protected void setupFlurryEvent(int count) {
        EventParameter param1 = EventParameter.from("Number of items in view", count);
        if (selectedTabName.equalsIgnoreCase(getResources().getString(R.string.all_news))) {
            AnalyticsManager.log("User changed view", param1, EventParameter.from("View", "All News"));
        } else if (selectedTabName.equalsIgnoreCase(getResources().getString(R.string.my_topics))) {
            AnalyticsManager.log("User changed view", param1, EventParameter.from("View", "My News"));
        } else if (selectedTabName.equalsIgnoreCase(getResources().getString(R.string.read_later))) {
            AnalyticsManager.log("User changed view", param1, EventParameter.from("View", "Saved items"));
        } else if (selectedTabName.equalsIgnoreCase(getResources().getString(R.string.notifications))) {
            AnalyticsManager.log("User changed view", param1, EventParameter.from("View", "Notifications"));
        } else {
            AnalyticsManager.log("User changed view", param1, EventParameter.from("View", "One of My Topics"), EventParameter.from("Topic", selectedTabName));
        }
    }

    void onInFeedSeen(int type) {
        //To be overriden by subclasses
    }

    public void addMassiveInviteProgress() {
        // To be overriden by subclasses
    }

    public void addMassiveInvitePromoter() {
        // To be overriden by subclasses
    }

    /**
     * @return A native AD manager.
     */
    @Nullable
    public NativeAdsManager getAdManager() {
        if (getActivity() instanceof NativeAdsManager.INativeAdActivity) {
            NativeAdsManager.INativeAdActivity activity = (NativeAdsManager.INativeAdActivity) getActivity();
            List<NativeAdsManager> managers = activity.getManagers();
            if (managers != null) {
                return managers.get(0);
            }
        }
        return null;
    }

    @Override
    public void onRelatedItemClicked(RelatedItems item, Clusters clusters) {
        CommonUtilities.onRelatedItemClicked(getActivity(), item, clusters, getItemViewsIds(), adapter.isShowingCluster());
    }

    @Override
    public void onLatestCommentClick(RelatedItems item, long commentId) {
        // Opens the item view at the given comment, passing the same id list and cluster flag.
        CommonUtilities.startItemViewActivity(getContext(), item, commentId, getItemViewsIds(), adapter.isShowingCluster());
    }

    @Override
    public void onRelatedItemLongClickListener(RelatedItems item, Clusters clusters) {
        // The dialog is shown only when the cluster has filedUnder. On dismiss it sends
        // event_topics_changed or event_sources_changed with the block flags, which the receivers
        // of this and other fragments handle; a topic change also runs
        // RegisterNotificationIdTaskV7. A host that is not an ActionBarFragmentActivity only
        // prints the exception.
        final LongTapOnSummaryItemDialog longTapSummaryDialog = LongTapOnSummaryItemDialog.newInstance(clusters);
        if (clusters.filedUnder != null) {
            longTapSummaryDialog.show(getActivity().getSupportFragmentManager(), "dialog");

            longTapSummaryDialog
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            try {
                                ActionBarFragmentActivity activity = (ActionBarFragmentActivity) longTapSummaryDialog.getActivity();
                                if (longTapSummaryDialog.hasChangedTopics()) {
                                    Intent intent = new Intent("event_topics_changed");
                                    intent.putExtra("topic_block", longTapSummaryDialog.hasBlockedTopics());
                                    LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                                    new RegisterNotificationIdTaskV7(getActivity()).execute();
                                }
                                if (longTapSummaryDialog.hasChangedSource()) {
                                    Intent intent = new Intent("event_sources_changed");
                                    intent.putExtra("blocked_source", longTapSummaryDialog.hasBlockedSource());
                                    LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                                }
                            } catch (ClassCastException e) {
                                e.printStackTrace();
                            }
                        }
                    });
            // Logged only when the dialog was actually shown.
            AnalyticsManager.log("Long-top menu opened for item");
        }
    }

    /**
     * Keeps the shown item id of each cluster that passes the check below, in list order. Example:
     * clusters A (3 related, item 10), B (0 related), C (2 related, video) give [10]. The array is
     * reversed when ElnoVikApplication.isHebrewApp() is true.
     */
    protected long[] getItemViewsIds() {
        ArrayList<Long> ids = new ArrayList<>();
        for (int i = 0; i < loadedClusters.size(); i++) {
            // don't want to add an item screen for singles and video
            if (loadedClusters.get(i).getRelatedItems().size() != 0 &&
                    !loadedClusters.get(i).getShowedItem().isVideo()) {
                ids.add(loadedClusters.get(i).getShowedItem().getItemID());
            }
        }

        // Unboxes the collected ids into a primitive array of the same length.
        long[] ret = new long[ids.size()];
        Iterator<Long> iterator = ids.iterator();
        for (int j = 0; j < ret.length; j++) {
            ret[j] = iterator.next().longValue();
        }

        if (ElnoVikApplication.isHebrewApp())
            CommonUtilities.reverse(ret);

        return ret;
    }

    /**
     * Saves the topic, tab and hidden flag; onCreate restores the tab and hidden flag from these
     * keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("selected_topic", selectedTopicName);
        outState.putString("selected_tab", selectedTabName);
        outState.putBoolean("hidden", isHidden());
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only the local field is updated here; no reload or rebind happens on a visibility
        // change.
        this.isVisible = isVisibleToUser;
    }
}
