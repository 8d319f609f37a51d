/*
 * Shows a paged list of news clusters for one tab, topic and perspective, with native ads and grow
 * items mixed in. refresh resets the paging counters and calls fetchData, which calls
 * getClusterData; that runs a GetClustersTask whose listener reports back through onReceived or
 * onError, and these update the counters, the adapter footer state and the swipe spinner.
 * Scrolling near the end of the list starts further pages of 25, and scrolling also triggers ad
 * fills. Counters survive recreation through the saved instance state, and the loaded clusters
 * survive through DataManager, which onStop fills and onCreateView reads back.
 */
package com.elnovik.fragments;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.elnovik.MainActivity;
import com.elnovik.R;
import com.elnovik.data.DataManager;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.GrowItem;
import com.elnovik.grow.GrowManager;
import com.elnovik.grow.massiveinvite.MassiveInviteManager;
import com.elnovik.grow.massiveinvite.MassiveInviteProgress;
import com.elnovik.grow.massiveinvite.MassiveInvitePromoter;
import com.elnovik.model.Clusters;
import com.elnovik.model.Topic;
import com.elnovik.nfa.SummaryAdConsumer;
import com.elnovik.tasks.GetClustersTask;
import com.elnovik.tasks.TaskListener;
import com.elnovik.utilities.CacheUtil;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.NetworkUtil;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;
import com.elnovik.views.PerspectivesView;

import java.util.ArrayList;
import java.util.List;

public class SummaryViewFragment extends BasicFragment {

    /**
     * Used twice: as the number of items from the end at which the next page is requested, and as
     * the minimum distance the last visible position must move before ads are filled again.
     */
    private static final int LAZY_LOAD_THRESHOLD = 5;
    /**
     * Total reported by the server in the latest response; loading is done once
     * totalArticlesFetched equals it.
     */
    private int maxArticles;
    /**
     * totalArticlesFetched counts raw items and is the offset passed to getApiUrl;
     * totalVisibleArticlesFetched counts filtered items and decides between the list and the empty
     * state; fetchCount is the page size for the next request.
     */
    private int totalArticlesFetched, totalVisibleArticlesFetched, fetchCount;
    /**
     * isLoading blocks scroll-triggered loads while a request runs; isUserAction is set by
     * onPerspectiveChanged and feeds the task's second argument as !isUserAction && isVisible.
     */
    private boolean isDoneLoading, isLoading, isVisible, isUserAction;
    /**
     * True until the first response of a load is handled; while true, the full-screen progress is
     * shown and the next response also shows perspectives and adds grow items.
     */
    private boolean isFirstLoad;
    /**
     * Null when no DFP native unit ID is configured, so each ad call checks it first.
     */
    @Nullable
    private SummaryAdConsumer summaryAdConsumer;

    /**
     * Returns a new instance of this fragment for the given perspective
     * and topic.
     */
    public static SummaryViewFragment getInstance(int perspective, String topic) {
        // onCreateView reads the "selected_topic" argument back; "selected_perspective" is also
        // the key the saved state uses.
        SummaryViewFragment fragment = new SummaryViewFragment();
        Bundle args = new Bundle();
        args.putInt("selected_perspective", perspective);
        args.putString("selected_topic", topic);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The single task in flight; getClusterData starts a new one only when this is null, finished
     * or cancelled.
     */
    private GetClustersTask getClustersTask;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu is not invoked for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_summary, menu);
        if (getActivity() != null && !isDetached()) {
            // Only portrait shows the list-mode toggle; in landscape the item is removed after
            // inflation.
            if (!UIUtils.isLandscape(getActivity())) {
                MenuItem listModeItem = menu.findItem(R.id.list_mode);
                int currentMode = UIUtils.getListMode(getActivity());
                listModeItem.setChecked(currentMode == 1);

                listModeItem = menu.findItem(R.id.list_mode);
                Drawable newIcon = listModeItem.getIcon();
                // mutate() gives this item its own drawable state, so the tint does not carry over
                // to other users of the same resource.
                newIcon.mutate().setColorFilter(
                        ContextCompat.getColor(getContext(), R.color.secondary), PorterDuff.Mode.SRC_IN);
                listModeItem.setIcon(newIcon);
            } else {
                menu.removeItem(R.id.list_mode);
            }
        }
    }

    /**
     * Picks the empty-state title by tab and topic: the My Topics tab with All topics gives the
     * first-run title when no topics exist and a no-results title otherwise; a custom topic gets
     * its name formatted in; All News gets a generic message; any other tab gets "".
     */
    @Override
    public String getEmptyTextTitle() {
        if (selectedTabName.equals(getString(R.string.my_topics))) {
            if (selectedTopicName.equals(getString(R.string.all_topics))) {
                if (!hasTopics()) {
                    return getString(R.string.empty_state_my_topics_title);
                } else {
                    return getString(R.string.no_results_my_topics);
                }
            } else {
                return getString(R.string.no_results_custom_topic, selectedTopicName);
            }
        } else if (selectedTabName.equals(getString(R.string.all_news))) {
            return getString(R.string.no_results);
        } else {
            return "";
        }
    }

    /**
     * True when the database holds at least one topic of type 0 or 3; a null or empty result gives
     * false. It queries the database on every call.
     */
    public boolean hasTopics() {
        TopicDBAdapter mTopicDBAdapter = TopicDBAdapter.getInstance(getActivity());
        List<Integer> listTopicTypes = new ArrayList<Integer>();
        listTopicTypes.add(0);
        listTopicTypes.add(3);
        List<Topic> mTopicList = mTopicDBAdapter.getTopicsByTypeIn(listTopicTypes);
        return mTopicList != null && mTopicList.size() > 0;
    }

    /**
     * Only the My Topics tab with no stored topics gets a subtitle; every other case returns "".
     */
    @Override
    public String getEmptyTextSubtitle() {
        if (selectedTabName.equals(getString(R.string.my_topics))) {
            if (!hasTopics()) {
                return getString(R.string.empty_state_my_topics_subtitle);
            } else {
                return "";
            }
        } else {
            return "";
        }
    }

    @Override
    public Drawable getEmptyDrawable() {
        return isMyNewsTopic() ?
                ContextCompat.getDrawable(getActivity(), R.drawable.ic_mytopics_empty_state) :
                ContextCompat.getDrawable(getActivity(), R.drawable.icon_sad_face);
    }

    /**
     * Throttles reloads to one per 60 seconds per cache key unless forced or nothing visible is
     * loaded. Example: the last write was 30 s ago, isForced is false and 12 visible items exist,
     * so the else branch only stops the swipe spinner.
     */
    @Override
    public void refresh(boolean isForced) {
        String key = getTopicCacheKey();
        long last = SharedPreference.readLong(key, 0L);
        if ((DateTimeUtil.millisSince(last) > 60000L)
                || isForced
                || totalVisibleArticlesFetched == 0) {

            LogUtils.LOGI(TAG,
                    String.format("Refreshing perspective %d of %s, forced %b", getSelectedPerspective(), selectedTopicName, isForced));
            super.refresh(isForced);

            // A cancelled task passes the isCancelled check in getClusterData, so the new fetch
            // below can start at once.
            if (getClustersTask != null) {
                getClustersTask.cancel(true);
            }
            isFirstLoad = true;
            isDoneLoading = false;
            // The first page is 15 items in list mode 1 and 10 otherwise; later pages use 25, set
            // by the scroll listener.
            fetchCount = (mListMode == 1) ? 15 : 10;
            // Resetting the offset to 0 makes the next URL start from the top and lets
            // isDoneLoading be recomputed from scratch.
            totalArticlesFetched = totalVisibleArticlesFetched = totalArticlesFetched  = maxArticles = 0;
            adapter.onLoadingStateChanged(0);
            recyclerView.getLayoutManager().scrollToPosition(0);
            fetchData();
            // Written after fetchData, which expires the same key, so calls within the next minute
            // are skipped even if this fetch fails.
            SharedPreference.writeLong(key, System.currentTimeMillis());
        } else {
            // Skipped refresh: only the swipe spinner is stopped, and the list is left as it is.
            setListTaskCompleted();
        }
    }

    @Override
    public void fetchData() {
        // Marks the tab/perspective cache entry expired before requesting a non-load-more first
        // page.
        CacheUtil.forceExpiration(getTopicCacheKey());
        getClusterData(false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_show_clusters, container, false);

        // The list is rebuilt with each new view; restored clusters are added below when the saved
        // state still matches.
        loadedClusters = new ArrayList<>(50);
        selectedTopicName = getArguments().getString("selected_topic", "");

        // Ads are wired up only when a native ad unit ID is configured.
        if (!TextUtils.isEmpty(ElnoVikApplication.getDFPNativeUnitID())) {
            summaryAdConsumer = new SummaryAdConsumer(getActivity(), getAdManager(), getSelectedPerspective());
        }

        initViews(rootView, summaryAdConsumer);
        if (summaryAdConsumer != null) {
            summaryAdConsumer.setAdapter(adapter);
        }

        // Counters and flags come back from onSaveInstanceState, using the keys declared near the
        // end of the class.
        if (savedInstanceState != null) {
            totalArticlesFetched = savedInstanceState.getInt(BUNDLE_TOTAL_FETCHED);
            totalVisibleArticlesFetched = savedInstanceState.getInt(BUNDLE_FETCHED_FILTERED);
            maxArticles = savedInstanceState.getInt(BUNDLE_MAX_RESULTS);
            isDoneLoading = savedInstanceState.getBoolean(BUNDLE_DONE_LOADING);
            int lastPerspective = savedInstanceState.getInt("selected_perspective");
            isFirstLoad = savedInstanceState.getBoolean(BUNDLE_FIRST_LOAD);
            isVisible = savedInstanceState.getBoolean(BUNDLE_IS_VISIBLE);

            String lastSelectedTopic = savedInstanceState.getString(BUNDLE_LAST_GIVEN_TOPIC, "");
            boolean hasTopicsChanged = hasTopicsChanged(savedInstanceState);

            // Cached clusters are reused only when the perspective, the topic and the favorite
            // topics all match the saved state; otherwise the counters are zeroed, and
            // onActivityCreated then forces a refresh because nothing visible is fetched.
            if (lastPerspective == getSelectedPerspective() &&
                    lastSelectedTopic.equals(selectedTopicName) &&
                    !hasTopicsChanged) {
                List<Clusters> oldData = DataManager.getInstance()
                        .getClusters(selectedTabName, selectedTopicName, getSelectedPerspective());
                // DataManager holds what onStop stored for this tab, topic and perspective.
                if (!oldData.isEmpty()) {
                    if (activity.shouldShowPerspectives() && isVisible) {
                        activity.showPerspectives();
                    }
                    loadedClusters.addAll(oldData);
                    adapter.addClusters(oldData);
                    showProgress(false);
                } else {
                    // Nothing cached, so the next response is handled as a first load.
                    isFirstLoad = true;
                }
                if (isDoneLoading) {
                    showAllDoneIfNeeded();
                }
            } else {
                isFirstLoad = true;
                isDoneLoading = false;
                maxArticles = totalVisibleArticlesFetched = totalArticlesFetched  = 0;
            }
        } else {
            isFirstLoad = true;
        }
        // Re-applies the restored visibility so the ad consumer and the perspectives bar match it.
        setUserVisibleHint(isVisible);

        mSwipeToRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_view);
        mSwipeToRefresh.setColorSchemeColors(getResources().getColor(R.color.primary),
                getResources().getColor(R.color.secondary));
        mSwipeToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mSwipeToRefresh.setRefreshing(true);
                // With nothing fetched the refresh is forced; otherwise it is subject to the
                // 60-second throttle, and a skipped refresh only clears the spinner.
                if (totalArticlesFetched == 0) {
                    refresh(true);
                } else {
                    refresh(false);
                }
            }
        });

        View loadingIndicator = LayoutInflater.from(getActivity())
                .inflate(R.layout.list_footer_loading, recyclerView, false);
        adapter.setLoadingIndicator(loadingIndicator);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            // Last position at which ads were filled; -1 means no fill has happened yet in this
            // listener.
            int lastVisiblePosition = -1;
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Upward scrolls return early, so they trigger neither page loads nor ad fills.
                if (dy < 0) return;
                if (dy > 0) AnalyticsManager.reportUserScrolledIfNeeded();

                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                // check for scroll down
                int visibleItemCount = recyclerView.getChildCount();
                int totalItemCount = linearLayoutManager.getItemCount();
                int firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();

                if (visibleItemCount != 0 && !isDoneLoading && !isLoading) {
                    // Example: first visible 20, 8 children, threshold 5 gives 33, which is more
                    // than 32 items, so the next page of 25 is requested. A first page with
                    // visible items must exist before this can happen.
                    if (totalVisibleArticlesFetched > 0 &&
                            firstVisibleItem + visibleItemCount + LAZY_LOAD_THRESHOLD > totalItemCount) {
                        fetchCount = 25;
                        // Load more items.
                        getClusterData(true);
                    }
                }

                int curLastVisiblePosition = linearLayoutManager.findLastVisibleItemPosition();
                // Ads are filled when the last visible position is a multiple of 5 (or on the
                // first check) and has moved more than 5 since the last fill. Example: last fill
                // at 10, now 15, a difference of 5, gives no fill; now 20, a difference of 10,
                // fills.
                if (lastVisiblePosition == -1 || curLastVisiblePosition % 5 == 0) {
                    // only fill ads after every 5 cluster items.
                    // keep a threshold to make sure we don't fill ads when ads are still at same position.
                    if (summaryAdConsumer != null && Math.abs(curLastVisiblePosition - lastVisiblePosition) > LAZY_LOAD_THRESHOLD) {
                        lastVisiblePosition = curLastVisiblePosition;
                        // Posting runs the fill after the current scroll callback instead of
                        // inside it.
                        recyclerView.post(fillAdsRunnable);
                    }
                }
            }
        });

        // Runs after the views above exist, so the font change reaches them.
        resizeFont();

        return rootView;
    }

    /**
     * Compares the topics saved under "related_topics" with a freshly generated favorites list,
     * and replaces relatedTopics as a side effect; returns false when nothing was saved.
     */
    private boolean hasTopicsChanged(Bundle outState) {
        if (outState != null) {
            List<Topic> lastKnownTopics = outState.getParcelableArrayList("related_topics");
            if (lastKnownTopics != null) {
                relatedTopics = generateFavTopicsList();
                return !TopicDBAdapter.sameTopicLists(lastKnownTopics, relatedTopics);
            }
        }
        return false;
    }

    @Override public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // if it is first load or resume load.
        if (savedInstanceState == null || totalVisibleArticlesFetched == 0) {
            refresh(true);
        }
    }

    /**
     * Posting to the list's queue makes the spinner update run on the main thread, whichever
     * thread calls this.
     */
    public void setListTaskCompleted() {
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (mSwipeToRefresh.isRefreshing()) {
                    mSwipeToRefresh.setRefreshing(false);
                }
            }
        });
    }

    @Override public void onPause() {
        super.onPause();
        if (summaryAdConsumer != null) {
            summaryAdConsumer.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops a pending page from being delivered to a destroyed fragment.
        if (getClustersTask != null) {
            getClustersTask.cancel(true);
        }
        if (summaryAdConsumer != null) {
            summaryAdConsumer.onDestroy();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // An expired entry resets the integer stored under the tab name to 0 and forces a full
        // reload.
        if (CacheUtil.isCacheExpired(getTopicCacheKey())) {
            SharedPreference.writeInteger(selectedTabName, 0);
            refresh(true);
        }
    }

    /**
     * Combines tab name and perspective, for example tab "X" and perspective 2 give
     * "SharePref_X2"; the topic is not part of the key. refresh, fetchData and onResume all use
     * it.
     */
    private String getTopicCacheKey() {
        return "SharePref_" + selectedTabName + getSelectedPerspective();
    }

    @Override public void onStop() {
        if (adapter != null) {
            // Stored before super.onStop so onCreateView can restore the list without a network
            // call.
            DataManager.getInstance().storeClusters(adapter.getClusters(),
                    selectedTabName, selectedTopicName, getSelectedPerspective());
        }
        super.onStop();
    }

    @Override public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            activity.showPerspectives();
        }
    }

    /**
     * Returns the running raw total, or 0 when the fragment is no longer attached. Example:
     * maxResults 40 and pages of 10 and 25 give 35, so loading continues; a further 5 gives 40,
     * which equals max, so loading is done.
     */
    public int onReceived(GetClustersTask.Response response) {
        LogUtils.LOGI("TASK", "Received response " + response);
        if (!isRemoving() && isAdded() && !isDetached() && getActivity() != null) {
            totalArticlesFetched += response.totalItemsFetchedInTask;
            totalVisibleArticlesFetched += response.totalFilteredItemsFetchedInTask;
            maxArticles = response.maxResults;// updating max results that the server has
            isDoneLoading = totalArticlesFetched == maxArticles;

            // The first response of a load hides the progress, shows perspectives for topics other
            // than My News, adds each grow item once and reports analytics while visible.
            if (isFirstLoad) {
                if (!isMyNewsTopic() && isVisible) {
                    activity.showPerspectives();
                }

                showProgress(false);
                isFirstLoad = false;
                for (GrowItem growItem : GrowManager.getGrowItems()) {
                    adapter.addGrowItem(growItem);
                }
                // show flurry analytics report
                if (isVisible) {
                    setupFlurryEvent(response.maxResults);
                }
            } else if (response.isLazyLoad) {
                adapter.onLoadingStateChanged(0);
            }

            if (totalVisibleArticlesFetched > 0) {
                // The second argument is true for a first page and false for pages appended by
                // scrolling.
                showClusterData(response.data, !response.isLazyLoad);
            }
            setListTaskCompleted();
            isLoading = false;

            // Either every item is loaded, which sets footer state 2, or nothing visible came
            // back, which shows the empty text.
            if (isDoneLoading || totalVisibleArticlesFetched == 0) {
                showAllDoneIfNeeded();
            }

            return totalArticlesFetched;
        }

        return 0;
    }

    private void showAllDoneIfNeeded() {
        if (totalVisibleArticlesFetched > 0) {
            adapter.onLoadingStateChanged(2);
        } else {
            showEmptyText();
        }
    }

    /**
     * Does nothing while a task is running. When offline it stops the spinner and, except during
     * load-more, shows a toast and the error screen. My News without a usable topic URL shows the
     * empty text without a request.
     */
    public void getClusterData(final boolean isFromLoadMore) {
        if (getClustersTask == null || getClustersTask.getStatus() == AsyncTask.Status.FINISHED
                || getClustersTask.isCancelled()) {

            String selectedTopic = "";
            if (NetworkUtil.isNetworkAvailable(getActivity())) {
                if (!isRemoving() && isAdded() && !isDetached()) {
                    if (isMyNewsTopic() && !assertTopics()) {
                        showEmptyText();
                    } else {
                        GetClustersTask.URLProvider urlProvider =
                                new GetClustersTask.URLProvider() {
                                    @Override
                                    public String provideURL() {
                                        // The URL is built when the task asks for it, so the
                                        // offset reflects totalArticlesFetched at that moment.
                                        return getApiUrl(totalArticlesFetched,
                                                fetchCount,
                                                getSelectedPerspective());
                                    }

                                    @Override
                                    public int getCurrentPerspective() {
                                        LogUtils.LOGD("TASK GetClustersTask Current perspective %d",
                                                getSelectedPerspective());
                                        return getSelectedPerspective();
                                    }

                                    @Override
                                    public void onEmptyResponse(final int perspective) {
                                        LogUtils.LOGD("TASK GetClustersTask onEmptyResponse %d",
                                                perspective);
                                        final MainActivity activity = (MainActivity) getActivity();
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                PerspectivesView perspectivesView = activity.getPerspectivesView();
                                                int nextPerspective = getNextPerspective(perspective);
                                                LogUtils.LOGD("TASK GetClustersTask onEmptyResponse " +
                                                        "changing perspective to %d", nextPerspective);
                                                if (perspective != nextPerspective) {
                                                    perspectivesView.setPerspective(nextPerspective, false);
                                                } else {
                                                    // No perspective left to try: the task reports
                                                    // nothing, so the empty state is shown here.
                                                    isLoading = false;
                                                    showProgress(false);
                                                    showEmptyText();
                                                }
                                            }
                                        });
                                    }

                                    // Only two transitions exist; any other perspective comes back
                                    // unchanged, which ends the fallback.
                                    private int getNextPerspective(int perspective) {
                                        if (perspective == Constants.PERSPECTIVE_NEWEST) {
                                            perspective = Constants.PERSPECTIVE_MAJOR;
                                        } else if (perspective == Constants.PERSPECTIVE_MAJOR) {
                                            perspective = Constants.PERSPECTIVE_DISCUESSED;
                                        }
                                        return perspective;
                                    }
                                };
                        getClustersTask = new GetClustersTask(getActivity(),
                                isFromLoadMore, urlProvider, new TaskListener<GetClustersTask.Response>() {
                            @Override
                            public void onSuccess(GetClustersTask.Response result) {
                                LogUtils.LOGD("TASK GetClustersTask onSuccess %s", result);
                                onReceived(result);
                            }

                            @Override
                            public void onError() {
                                // A failed first page shows the error screen; a failed later page
                                // only resets the footer, so a further scroll can retry.
                                if (!isRemoving() && isAdded() && !isDetached()) {
                                    setListTaskCompleted();
                                    isLoading = false;

                                    LogUtils.LOGI(TAG, " TASK Error ");
                                    if (totalVisibleArticlesFetched == 0) {
                                        showNetworkErrorText();
                                        showProgress(false);
                                    } else {
                                        adapter.onLoadingStateChanged(0);
                                    }
                                }
                            }
                        }, getSelectedPerspective());

                        // show progress to load data only first time
                        if (isFirstLoad) {
                            // Later pages show the footer indicator instead of the full-screen
                            // progress.
                            showProgress(true);
                        }
                        // Cleared again in onReceived, onError and the last-perspective branch of
                        // onEmptyResponse.
                        isLoading = true;
                        LogUtils.LOGI(TAG,
                                String.format("Task fetching: perspective: %d topic: %s",
                                        getSelectedPerspective(),
                                        selectedTopic));
                        if (isFromLoadMore) {
                            adapter.onLoadingStateChanged(1);
                        }
                        // The thread pool keeps this task from waiting behind other AsyncTasks;
                        // the parameters are the tab name and the flag as a string.
                        getClustersTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, selectedTabName,
                                Boolean.toString(!isUserAction && isVisible));
                    }
                }
            } else {
                setListTaskCompleted();
                // A load-more attempt keeps the loaded list and gives no repeated feedback.
                if (isFromLoadMore) {
                    return;
                }
                // show toast for no internet
                Toast.makeText(getActivity(),
                        R.string.check_internet_connection_,
                        Toast.LENGTH_LONG)
                        .show();
                showNetworkErrorText();
                AnalyticsManager.log("Network error reported");
            }
        }
    }

    /**
     * Checks only type 0 topics, whereas hasTopics also counts type 3.
     */
    public boolean assertTopics() {
        // true when the favorite topics yield a topic url
        List<Topic> favTopics = TopicDBAdapter.getInstance(getActivity()).getTopicsByType(0);
        String selectedTopic = CommonUtilities.getMyTopicUrl(favTopics);
        return !TextUtils.isEmpty(selectedTopic);
    }

    /**
     * Show Network Error Text
     */
    private void showNetworkErrorText() {


        // Swaps the list for the empty container, showing the timeout message with the sad-face
        // icon above it and 16 dp of padding.
        recyclerView.setVisibility(View.GONE);
        mEmpty.setVisibility(View.VISIBLE);

        mEmptyTextTitle.setText(getString(R.string.timeout_error));
        mEmptyTextTitle.setVisibility(View.VISIBLE);
        mEmptyTextTitle.setCompoundDrawablesWithIntrinsicBounds(null,
                getResources().getDrawable(R.drawable.icon_sad_face), null, null);
        mEmptyTextTitle.setCompoundDrawablePadding(CommonUtilities.getSizeInDp(getActivity(), 16));
    }

    private void clearNotificationAfterSummaryWasLoaded() {

        // Clear the notification extra from the launching intent
        if (getActivity().getIntent().getStringExtra("NOTIFICATION") != null) {
            // Clears the extra only when one is present on the launching intent.
            getActivity().getIntent().putExtra("NOTIFICATION", (String) null);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Kept here because onCreateView, onReceived and the ad and grow methods read isVisible.
        isVisible = isVisibleToUser;
        if (summaryAdConsumer != null) {
            summaryAdConsumer.setVisible(isVisible);
            if (isVisible) {
                NativeAdsManager adsMgr = getAdManager();
                if (adsMgr != null) {
                    // The visible fragment becomes the ad manager's active consumer.
                    adsMgr.setActiveConsumer(summaryAdConsumer);
                }
            }
        }

        // activity can still be null when this is called early.
        if (isVisible && activity != null) {
            activity.showPerspectives();
        }
    }

    /**
     * Keys written by onSaveInstanceState and read back in onCreateView.
     */
    private static final String BUNDLE_TOTAL_FETCHED = "bundle_total_fetched";
    private static final String BUNDLE_FETCHED_FILTERED = "bundle_total_fetched_filtered";
    private static final String BUNDLE_MAX_RESULTS = "bundle_max_results";
    private static final String BUNDLE_DONE_LOADING = "bundle_done_loading";
    private static final String BUNDLE_FIRST_LOAD = "bundle_first_load";
    private static final String BUNDLE_LAST_GIVEN_TOPIC = "bundle_last_selected_topic";
    private static final String BUNDLE_IS_VISIBLE = "bundle_is_visible";

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(BUNDLE_TOTAL_FETCHED, totalArticlesFetched);
        outState.putInt(BUNDLE_FETCHED_FILTERED, totalVisibleArticlesFetched);
        outState.putInt(BUNDLE_MAX_RESULTS, maxArticles);
        outState.putBoolean(BUNDLE_FIRST_LOAD, isFirstLoad);
        outState.putBoolean(BUNDLE_DONE_LOADING, isDoneLoading);
        outState.putInt("selected_perspective", getSelectedPerspective());
        outState.putString(BUNDLE_LAST_GIVEN_TOPIC, selectedTopicName);
        outState.putBoolean(BUNDLE_IS_VISIBLE, isVisible);

        // When relatedTopics is null nothing is saved under it, so hasTopicsChanged reports no
        // change.
        if (relatedTopics != null) {
            outState.putParcelableArrayList("related_topics", relatedTopics);
        }
    }

    private void scrollToTop() {
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                // Posted so the scroll runs after pending layout work.
                recyclerView.scrollToPosition(0);
            }
        });
    }

    @Override
    void onInFeedSeen(int type) {
        // The grow item is removed only while this fragment is not visible.
        if (!isVisible) {
            adapter.removeGrowItem(type);
        }
    }
    @Override
    public void addMassiveInvitePromoter() {
        // Adds the promoter only while visible, when the feature is supported and a challenge is
        // running but not yet won.
        if (isVisible) {
            MassiveInviteManager mgr = MassiveInviteManager.getInstance(getContext());
            if (MassiveInviteManager.isSupported() &&
                    mgr.isChallengeGoing() && !mgr.hasWonChallenge() && adapter != null) {
                adapter.addGrowItem(new MassiveInvitePromoter());
            }
        }
    }

    @Override
    public void addMassiveInviteProgress() {
        // Adds the progress item only while visible and when the feature is supported.
        if (isVisible && MassiveInviteManager.isSupported() && adapter != null) {
            adapter.addGrowItem(new MassiveInviteProgress(getActivity()));
        }
    }

    @Override
    void onListModeChanged() {
        if (summaryAdConsumer != null) {
            // Ads placed for the old list mode are cleared, and the ad manager is told about the
            // change.
            summaryAdConsumer.clearAds();
        }
        if (getAdManager() != null) {
            getAdManager().onListModeChanged();
        }
    }

    @Override
    protected void onPerspectiveChanged(boolean isUserAction) {
        // Stored before super so anything super starts already sees the new value.
        this.isUserAction = isUserAction;
        super.onPerspectiveChanged(isUserAction);
        if (summaryAdConsumer != null) {
            summaryAdConsumer.clearAds();
            // Fills right away instead of waiting for a scroll past the ad threshold.
            fillAdsRunnable.run();
        }
    }

    /**
     * Shared by the scroll listener and onPerspectiveChanged; it fills only while an activity and
     * an ad manager exist.
     */
    private Runnable fillAdsRunnable = new Runnable() {
        @Override public void run() {
            if (getActivity() != null && getAdManager() != null) {
                getAdManager().fillConsumer(summaryAdConsumer);
            }
        }
    };
}
