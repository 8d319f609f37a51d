/*
 * Shows one related item and its comments and native ads in a single RecyclerView list, driven by
 * an ItemViewAdapter. onCreateView reads the item from the local database. When the item or its
 * cluster is missing, it first fetches the cluster over the network. fetchExtras then loads
 * metadata and cluster comments, handleComments turns them into comment models, and a main-thread
 * Runnable re-fetches comments every 30 seconds until onStop or a language change clears the
 * handler. Three ad consumers are wired to the host's managers at indexes 0, 1 and 2 and are
 * activated whenever the page becomes visible. The host must implement ItemViewActionListener and
 * NativeAdsManager.INativeAdActivity and be an ItemViewActivity.
 */
package com.elnovik.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.elnovik.ItemViewActionListener;
import com.elnovik.ItemViewActivity;
import com.elnovik.R;
import com.elnovik.database.RelatedItemDBAdapter;
import com.elnovik.fullcontent.FullContentToViewModelTransformer;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.model.ClusterComments;
import com.elnovik.model.Clusters;
import com.elnovik.model.Comment;
import com.elnovik.model.ItemMetadata;
import com.elnovik.model.RelatedItems;
import com.elnovik.nfa.CommentsAdConsumerV2;
import com.elnovik.nfa.DetailedAdConsumerV2;
import com.elnovik.nfa.FullContentAdConsumer;
import com.elnovik.social.CommentPostData;
import com.elnovik.social.CommentsManager;
import com.elnovik.tasks.GetClustersCommentsTask;
import com.elnovik.tasks.GetItemViewExtrasTask;
import com.elnovik.tasks.GetSingleClusterTask;
import com.elnovik.tasks.TaskListener;
import com.elnovik.tasks.TaskListener2;
import com.elnovik.utilities.AppIndexUtils;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.Predicate;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.customtabs.CustomTabActivityHelper;
import com.elnovik.viewadapters.ItemViewAdapter;
import com.elnovik.viewadapters.v2.CommentActionListener;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;
import com.elnovik.viewadapters.v2.recyclermodels.CommentModel;
import com.elnovik.viewadapters.v2.recyclermodels.ItemViewTagsModel;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment displaying a single related item together with its comments and ads
 */

public class ItemViewFragment extends Fragment implements CommentActionListener {
    public static String TAG = "ItemView";
    private ItemViewAdapter adapter;
    private Animation extra_zoom_in_animation;
    private PopupWindow popup;
    private Handler mHandler;
    private RecyclerView recyclerView;
    private ImageLoader imageLoader;
    /**
     * Mirrors the last value passed to setUserVisibleHint. It gates ad filling, consumer
     * activation, analytics, connection-error snackbars, indexing and the periodic comment fetch.
     */
    private boolean isVisible;
    private CommentsAdConsumerV2 commentsAdConsumer;
    private FullContentAdConsumer fullContentAdConsumer;
    private DetailedAdConsumerV2 detailedAdConsumer;
    private ProgressBar progress;
    /**
     * Set once metadata has arrived or was restored from saved state. scrollToComment needs both
     * this and commentsFetched before it scrolls.
     */
    private boolean fetchedMetadata;
    /**
     * Chooses what adapter.setModels shows, and labels the analytics event "Summary" when true or
     * "More coverage" when false.
     */
    private boolean isShowingCluster;

    private RelatedItems relatedItem;
    /**
     * Server id of the item, read from the arguments. Comment callbacks compare it with their
     * relatedID so that events for other items are ignored.
     */
    private long relatedId;
    private GetItemViewExtrasTask itemExtrasTask;
    private ItemMetadata metadata;
    private GetSingleClusterTask singleClusterTask;
    private ItemViewActionListener itemViewActionListener;
    /**
     * Instance of CommentsManager
     */
    private CommentsManager commentsMgr;
    /**
     * Font step offset kept in the "font_size_item" preference. changeFont keeps it between -3 and
     * 3.
     */
    int fontIncrement;

    private boolean commentsFetched;

    /**
     * 1000 * 30 = 30,000 ms between comment refreshes.
     */
    private static final long RE_FETCH_COMMENTS_DELAY_MILLS = 1000 * 30;

    /**
     * Reposts itself after each run, so the refresh continues until mHandler's callbacks are
     * removed in onStop or on a language change. While the page is hidden it only reschedules and
     * does not fetch.
     */
    private Runnable fetchCommentsRunnable = new Runnable() {
        @Override
        public void run() {
            if (isVisible)
                fetchComments();
            mHandler.postDelayed(this, RE_FETCH_COMMENTS_DELAY_MILLS);
        }
    };

    private GetClustersCommentsTask commentsTask;


    /**
     * Receives comment events from the CommentsManager returned by getInstance, registered in
     * onStart and removed in onStop. Every callback first checks relatedID so that only this
     * item's list changes.
     */
    CommentsManager.BaseCommentListener commentsListener = new CommentsManager.BaseCommentListener() {

        /**
         * Method called when comment reply posted is successful
         *
         *
         */
        @Override
        public void onReplied(Comment reply, int position, long relatedID) {
            if (relatedID == relatedId) {
                addComment(reply, position);
            }
        }

        /**
         * Method called when a comment is posted
         *
         */
        @Override
        public void onPosted(Comment post, int position, long relatedID) {
            if (relatedID == relatedId) {
                addComment(post, position);
            }
        }

        @Override
        public void onVoted(Comment comment, boolean vote, long relatedID) {
            if (relatedID == relatedId) {
                // getCommentIndex returns -1 when the comment is not in the list, in which case
                // nothing is redrawn.
                int position = adapter.getCommentIndex(comment.getId());
                if (position != -1) {
                    adapter.notifyItemChanged(position);
                }
            }
        }

        @Override
        public void onReported(Comment comment, long relatedID) {
            if (relatedID == relatedId) {
                // The predicate removes every adapter entry whose id equals the id of any comment
                // in comment.flatten(), not just the reported comment itself.
                final List<Comment> flatten = comment.flatten();
                adapter.removeEntries(new Predicate<Comment>() {
                    @Override
                    public boolean apply(Comment entry) {
                        for (Comment cmt : flatten) {
                            if (cmt.getId() == entry.getId())
                                return true;
                        }
                        return false;
                    }
                });
                // Called after the removal so the displayed count reflects the entries just
                // dropped.
                adapter.notifyCommentCountChanged();
            }
        }
    };

    /**
     * Inserts a newly posted comment or reply at the given position, scrolls to it and refreshes
     * the count. The host must be an ItemViewActivity.
     */
    public void addComment(Comment comment, int position) {

        ((ItemViewActivity) getActivity()).hideCommentProgress();
        ((ItemViewActivity) getActivity()).hideKeyboard();
        // Uses the same CommentModel construction as getRecyclerViewCommentModels, with this
        // fragment as the action listener.
        RecyclerViewModel<Comment, CommentModel.CommentViewHolder> commentModel =
                new CommentModel(getActivity(), comment, this, imageLoader, 0);
        // addModel returns -1 when the model was not placed, and only a real position is scrolled
        // to.
        int addedPosition = adapter.addModel(commentModel, position);

        if (addedPosition != -1) {
            recyclerView.scrollToPosition(addedPosition);
        }

        adapter.notifyCommentCountChanged();
    }

    /**
     * Packs the item id, the cluster flag and a comment to scroll to into the arguments. Passing
     * -1 as commentID means no comment is targeted, because scrollToComment treats -1 as none.
     */
    public static ItemViewFragment getInstance(long id, boolean isShowingCluster, long commentID) {
        ItemViewFragment f = new ItemViewFragment();
        Bundle args = new Bundle();
        args.putLong("bundle_rel_item_id", id);
        args.putBoolean("bundle_showing_cluster", isShowingCluster);
        args.putLong("bundle_comment_id", commentID);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The receiver is registered here and unregistered in onDestroy, so it spans the whole
        // fragment lifetime, including times when the view is off screen.
        IntentFilter filter = new IntentFilter("event_font");
        filter.addAction("EVENT_READ_ITEM_CHANGED");
        filter.addAction("EVENT_ITEM_TAGGED");
        filter.addAction("event_language_changed");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                filter);
        commentsMgr = CommentsManager.getInstance(getActivity());
        imageLoader = new ImageLoader(getContext());

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved metadata lets a recreated fragment skip the network fetch, because fetchExtras
        // uses non-null metadata directly.
        if (metadata != null) {
            outState.putParcelable("bundle_item_metadata", metadata);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement ItemViewActionListener. Any other host fails here
            // with a rethrown ClassCastException.
            itemViewActionListener = (ItemViewActionListener) activity;

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " This fragment activity must implement " +
                    "ReadOnWebListener ");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_item_view, container, false);
        // Bound to the main looper, so fetchCommentsRunnable runs on the UI thread and can touch
        // the adapter.
        mHandler = new Handler(Looper.getMainLooper());


        fontIncrement = SharedPreference.readInteger
                ("font_size_item", 0);
        extra_zoom_in_animation = AnimationUtils.loadAnimation(getActivity(), R.anim.extra_zoom_in_animation);


        popup = new PopupWindow(getActivity());
        popup.setAnimationStyle(R.style.popupAnimation);

        progress = (ProgressBar) view.findViewById(R.id.progress);
        progress.setVisibility(View.GONE);

        // Defaults to 0 when the argument is absent.
        relatedId = getArguments().getLong("bundle_rel_item_id", 0);
        // Defaults to true when the argument is absent.
        isShowingCluster = getArguments().getBoolean("bundle_showing_cluster", true);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        // On restore, metadata comes from the bundle and is marked as fetched, so a pending
        // comment scroll can happen as soon as comments load.
        if (savedInstanceState != null) {
            metadata = savedInstanceState.getParcelable("bundle_item_metadata");
            fetchedMetadata = true;
        }

        LogUtils.LOGI("Related item query",relatedId+"");
        // The database lookup takes an int, so the long server id is narrowed here.
        relatedItem = RelatedItemDBAdapter.getInstance(getActivity())
                .getRelatedItemsWithServerId((int) relatedId);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Each consumer is bound to its host manager and to the adapter. Its visibility is set to
        // the current isVisible before any manager makes it active.
        commentsAdConsumer = new CommentsAdConsumerV2(getCommentsAdManager());
        detailedAdConsumer = new DetailedAdConsumerV2(getCrossPromoAdManager(), ItemViewTagsModel.class);
        fullContentAdConsumer = new FullContentAdConsumer(getFullContentAdManager());


        FullContentToViewModelTransformer transformer = new FullContentToViewModelTransformer(getActivity(), imageLoader);
        adapter = new ItemViewAdapter(getActivity(), recyclerView, itemViewActionListener,
                commentsAdConsumer, detailedAdConsumer, fullContentAdConsumer, transformer);

        detailedAdConsumer.setAdapter(adapter);
        commentsAdConsumer.setAdapter(adapter);
        fullContentAdConsumer.setAdapter(adapter);

        commentsAdConsumer.setVisible(isVisible);
        detailedAdConsumer.setVisible(isVisible);
        fullContentAdConsumer.setVisible(isVisible);

        recyclerView.setAdapter(adapter);

        // Marks the adapter as scrolled on any positive movement. It also refills ads at most once
        // every 5000 ms while visible: lastLoadTime starts at 0, so the first visible scroll fills
        // ads at once, and a scroll 3 s later does nothing.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            long lastLoadTime = 0;

            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                if (dx > 0 || dy > 0) {
                    adapter.setHasScrolled(true);
                }
                if (DateTimeUtil.millisSince(lastLoadTime) > 5000 &&
                        isVisible) {
                    lastLoadTime = System.currentTimeMillis();
                    fillAds();
                }
            }
        });
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        // With no local item or no cluster attached, the list is hidden behind the progress bar
        // and the cluster is fetched. Otherwise the models are built right away from the database
        // copy.
        if (relatedItem == null || relatedItem.clusters == null) {

            recyclerView.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);

            singleClusterTask = new GetSingleClusterTask(new GetSingleClusterTask.GetSingleClusterTaskListener() {
                @Override
                public void onError() {
                    // Returns early if the view fields were never created. Otherwise the error
                    // path opens the article's web URI in a custom tab and finishes the host
                    // activity.
                    if(progress == null || adapter == null) {
                        return;
                    }
                    progress.setVisibility(View.GONE);

                    CustomTabActivityHelper.readArticle(getActivity(), AppIndexUtils.getUri(relatedId).toString());
                    getActivity().finish();
                }

                @Override
                public void onSuccess(Clusters cl) {
                    progress.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);

                    // A task cancelled in onStop, or a fragment no longer added, leaves the list
                    // untouched.
                    if (singleClusterTask.isCancelled() || !isAdded()) {
                        return;
                    }
                    cl.setRelatedItems(null);
                    // Picks the item matching relatedId out of the fetched cluster. If none
                    // matches, no models are set and no extras are fetched.
                    relatedItem = cl.getRelatedItem(relatedId);
                    if (relatedItem != null) {
                        relatedItem.clusters = cl;
                        adapter.setModels(relatedItem, isShowingCluster);
                        initFullContentAdManager();
                        fetchExtras();
                        indexIfShown();
                    }
                }
            }, getActivity());
            // Runs on the thread pool so it does not wait behind other AsyncTasks on the serial
            // executor.
            singleClusterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, relatedId);
        } else {
            adapter.setModels(relatedItem, isShowingCluster);
            initFullContentAdManager();
            fetchExtras();
        }
        // setUserVisibleHint may arrive before the consumers exist, in which case it does nothing.
        // This block activates them when the page is already visible at view creation.
        if (isVisible) {
            getCommentsAdManager().setActiveConsumer(commentsAdConsumer);
            getCrossPromoAdManager().setActiveConsumer(detailedAdConsumer);
            getFullContentAdManager().setActiveConsumer(fullContentAdConsumer);
        }
        // In the network path relatedItem is still null here, so indexing waits until the cluster
        // task's onSuccess.
        indexIfShown();

        return view;
    }

    /**
     * The screen indexes the article of the visible page once it is loaded.
     */
    private void indexIfShown() {
        // Only the visible page with a loaded item is reported to the host for indexing.
        if (isVisible && relatedItem != null) {
            ((ItemViewActivity) getActivity()).onItemShown(relatedItem);
        }
    }

    /**
     * Only proprietary content needs the full-content ad configuration, fetched for the item's
     * associated source.
     */
    public void initFullContentAdManager() {
        if (relatedItem != null && relatedItem.proprietaryContent) {
            getFullContentAdManager().fetchConfigWithSource(relatedItem.associatedSource);
        }
    }

    private void setFontOnClickListeners(View layout) {
        ImageView mImgFontPlus = (ImageView) layout.findViewById(R.id.imgFontPlus);
        ImageView mImgFontMinus = (ImageView) layout.findViewById(R.id.imgFontMinus);
        View.OnClickListener mClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The zoom animation plays on whichever button was tapped before the font step
                // changes.
                v.startAnimation(extra_zoom_in_animation);
                if (v.getId() == R.id.imgFontPlus) {
                    changeFont(true);

                } else if (v.getId() == R.id.imgFontMinus) {
                    changeFont(false);
                }
            }
        };
        mImgFontPlus.setOnClickListener(mClickListener);
        mImgFontMinus.setOnClickListener(mClickListener);
    }

    /**
     * To change the font size inside the content
     * Send broadcast so recievers react
     */
    private void changeFont(boolean bIncrement) {
        // Reads the preference again on each click, so a change made elsewhere is the starting
        // point.
        fontIncrement = SharedPreference.readInteger("font_size_item", 0);
        // The bounds are checked before the step. From -2 one decrement reaches -3, and at -3
        // further decrements return, so values stay in -3..3 around a default of 0.
        if (!bIncrement && fontIncrement < -2)
            return;
        if (bIncrement && fontIncrement > 2)
            return;
        if (bIncrement) {
            fontIncrement += 1;
        } else {
            fontIncrement -= 1;
        }

        SharedPreference.writeInteger("font_size_item", fontIncrement);

        // The local broadcast reaches this fragment's own receiver, which calls updateTextSize, as
        // well as any other registered receivers.
        Intent intent = new Intent("event_font");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Method to show font size popup window
     */
    protected void showPopupWindow() {
        LayoutInflater layoutInflater
                = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout viewGroup = (LinearLayout) getActivity().findViewById(R.id.popupRight);

        final View layout = layoutInflater.inflate(R.layout.font_popup_layout, viewGroup);
        ImageView imgFontMinus = (ImageView) layout.findViewById(R.id.imgFontMinus);
        ImageView imgFontPlus = (ImageView) layout.findViewById(R.id.imgFontPlus);

        // The buttons are as tall as the theme's action bar size minus getSizeInDp(16), and
        // getSizeInDp(35) wide. The TypedArray must be recycled after its value is read.
        TypedArray styledAttributes = getActivity().getTheme().obtainStyledAttributes(
                new int[]{android.R.attr.actionBarSize});
        int actionbarHeight = (int) styledAttributes.getDimension(0, 0);
        actionbarHeight = actionbarHeight
                - CommonUtilities.getSizeInDp(getActivity(), 16);
        styledAttributes.recycle();

        imgFontMinus.setLayoutParams(
                new LinearLayout.LayoutParams(CommonUtilities.getSizeInDp(getActivity(), 35),
                        actionbarHeight));
        imgFontPlus.setLayoutParams(
                new LinearLayout.LayoutParams(CommonUtilities.getSizeInDp(getActivity(), 35),
                        actionbarHeight));

        setFontOnClickListeners(layout);
        popup.setContentView(layout);
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setFocusable(true);
        // Gives the window a background drawable, which older PopupWindow implementations need
        // before an outside touch will dismiss a focusable popup.
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.showAtLocation(layout, Gravity.RIGHT | Gravity.TOP, 0,
                CommonUtilities.getSizeInDp(getActivity(), 25));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The font-size action toggles the popup: a second press dismisses it.
        if (id == R.id.actionFontSize) {
            if (popup.isShowing()) {
                popup.dismiss();
            } else {
                showPopupWindow();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reacts to font size, read state and language change events
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // "event_font" is sent by changeFont, and the item events by other screens.
            if (intent.getAction().equals("event_font")) {
                updateTextSize();
            } else if (intent.getAction().equals("EVENT_READ_ITEM_CHANGED") || intent.getAction().equals("EVENT_ITEM_TAGGED")) {
                long id = intent.getLongExtra("itemID", -1);
                if(adapter!= null && id != -1){
                    // Only position 0 is redrawn, with a payload. The extra's id is checked only
                    // for being present, not against relatedId.
                    adapter.notifyItemChanged(0,"EVENT_READ_ITEM_CHANGED");
                }
            }
            if (intent.getAction().equals("event_language_changed")) {
                // A language change stops the periodic comment refresh and any other posts pending
                // on mHandler.
                mHandler.removeCallbacksAndMessages(null);
            }

        }
    };

    /**
     * Method to refresh Text size in Related items and also Content
     */
    private void updateTextSize() {
        fontIncrement = SharedPreference.readInteger("font_size_item", 0);
        // Passes the stored step to the adapter, which resizes both the item content and the
        // related items.
        adapter.onTextSizeChanged(fontIncrement);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is null if onCreateView has not run yet.
        if (adapter != null) {
            adapter.onResume();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with removeListener in onStop, so comment events update the list only while the
        // fragment is started.
        commentsMgr.addListener(commentsListener);
    }

    /**
     * Method called on destroy
     */
    @Override
    public void onDestroy() {

        // Unregisters the receiver added in onCreate, then detaches the adapter observer, the ad
        // consumers and the scroll listener before the superclass call.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        adapter.unregisterObserver();
        detailedAdConsumer.onDestroy();
        commentsAdConsumer.onDestroy();
        fullContentAdConsumer.onDestroy();
        recyclerView.clearOnScrollListeners();
        super.onDestroy();
    }

    /**
     * With metadata already in hand, typically after a restore, it shows the metadata and reads
     * cached comments from CommentsManager. Otherwise a task fetches both metadata and comments.
     */
    private void fetchExtras() {
        if (metadata != null) {
            adapter.setItemData(metadata);
            // Cached comments are looked up only for a positive cluster id.
            if(relatedItem != null && relatedItem.clusters != null && relatedItem.clusters.clusterID > 0) {
                long id = relatedItem.clusters.clusterID;
                ClusterComments clusterComments =  CommentsManager.getInstance(getContext()).getClusterComments(id);
                handleComments(clusterComments);
            }



        } else {
            progress.setVisibility(View.VISIBLE);
            // Start time used to compute the load time reported to analytics.
            final long previewTaskStart = System.currentTimeMillis();
            itemExtrasTask = new GetItemViewExtrasTask(new TaskListener2<ItemMetadata, ClusterComments>() {
                @Override
                public void onSuccess(@Nullable ItemMetadata metadata, @Nullable ClusterComments clusterComments) {
                    handleMetadata(metadata);
                    if (clusterComments != null) {
                        // Caching the comments in CommentsManager lets the restore path of
                        // fetchExtras read them back without a fetch.
                        commentsMgr.addClusterComments(clusterComments);
                        handleComments(clusterComments);

                    }

                    // Ads are filled after the content arrives, so consumers get the positions
                    // created by the new models.
                    fillAds();

                    progress.setVisibility(View.GONE);


                }

                void handleMetadata(@Nullable ItemMetadata metadata) {
                    if (metadata != null) {
                        if (isVisible) {
                            long loadTime = System.currentTimeMillis() - previewTaskStart;

                            String from = isShowingCluster ? "Summary" : "More coverage";

                            // The open event is logged only for the visible page, with source,
                            // primary topic, origin label, pager index and load time in ms.
                            AnalyticsManager.log("User opened on item", EventParameter.from("Source", relatedItem.associatedSource),
                                    EventParameter.from("Primary topic of item",relatedItem.clusters.getPrimaryTopic()),
                                    EventParameter.from("From", from), EventParameter.from("Item index in summary",
                                            itemViewActionListener.currentPagerIndex()),
                                    EventParameter.from("Load time",loadTime));


                        }
                        ItemViewFragment.this.metadata = metadata;
                        // Hides the adapter's own progress row once the metadata is in place.
                        adapter.setProgressBarVisibility(View.GONE);
                        adapter.setItemData(metadata);

                        fetchedMetadata = true;
                    } else {
                        if (isVisible) {
                            // A null metadata result is treated as a connection failure, but the
                            // snackbar appears only on the visible page.
                            showSnackbar(R.string.connection_error);
                        }

                    }
                }

                @Override
                public void onError() {
                    progress.setVisibility(View.GONE);
                }
            }, getActivity(), relatedItem.proprietaryContent);
            // The task receives the item id and the proprietary-content flag.
            itemExtrasTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, relatedItem.getItemID());
        }
    }

    /**
     * Null comments change nothing and do not start the refresh loop. Each non-null result
     * replaces the comment models, marks comments as fetched, tries the pending scroll and
     * schedules a refresh 30 s later.
     */
    private void handleComments(@Nullable ClusterComments comments) {
        if (comments != null) {
            List<Comment> items = comments.getAllCommentsFiltered();
            List<RecyclerViewModel<Comment, RecyclerView.ViewHolder>> models = getRecyclerViewCommentModels(items);
            adapter.setComments(models);
            commentsFetched = true;
            scrollToComment();
            LogUtils.LOGI(CommentsManager.TAG, " fetched comments");

            mHandler.postDelayed(fetchCommentsRunnable,RE_FETCH_COMMENTS_DELAY_MILLS);
        }
    }


    /**
     * Refetches this item's comments and replaces every comment model wholesale. Unlike
     * handleComments, it neither tries the pending scroll nor reschedules, because the runnable
     * reschedules itself.
     */
    private void fetchComments() {

        LogUtils.LOGI(CommentsManager.TAG, " fetching comments");
        commentsTask = new GetClustersCommentsTask(getActivity(), new TaskListener<ClusterComments>() {
            @Override
            public void onSuccess(@NonNull ClusterComments comments) {
                adapter.setComments(getRecyclerViewCommentModels(comments.getAllCommentsFiltered()));
            }

            @Override
            public void onError() {
                LogUtils.LOGI(CommentsManager.TAG, " error fetching comments");
            }
        });
        commentsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, relatedId);
    }

    @NonNull
    public  List<RecyclerViewModel<Comment, RecyclerView.ViewHolder>> getRecyclerViewCommentModels(List<Comment> items) {
        List<RecyclerViewModel<Comment, RecyclerView.ViewHolder>> models = new ArrayList<>();
        for (Comment item : items) {
            RecyclerViewModel model = new CommentModel(getActivity(), item, this, imageLoader, 0);
            models.add(model);
        }
        return models;
    }

    /**
     * Scrolls only when both comments and metadata are loaded. The id is read before the argument
     * is reset to -1, so this call still uses it and any later call finds -1. For example, id 42
     * scrolls once, and the next refresh leaves the position alone.
     */
    private void scrollToComment() {
        if (commentsFetched && fetchedMetadata) {
            long cmtID = getArguments().getLong("bundle_comment_id", -1);
            if (cmtID != -1) {
                getArguments().putLong("bundle_comment_id", -1);
            }
            int position = adapter.getCommentIndex(cmtID);
            if (position != -1) {
                recyclerView.scrollToPosition(position);
            }
        }

    }

    @Override
    public void onStop() {
        super.onStop();

        // Cancels any unfinished task, so its callbacks, such as the cluster task's cancellation
        // check, ignore late results. It then drops the comment listener and all pending handler
        // posts, which stops the refresh loop.
        if (itemExtrasTask != null && itemExtrasTask.getStatus() != AsyncTask.Status.FINISHED) {
            itemExtrasTask.cancel(true);
        }
        if (singleClusterTask != null && singleClusterTask.getStatus() != AsyncTask.Status.FINISHED) {
            singleClusterTask.cancel(true);
        }

        if (commentsTask != null && commentsTask.getStatus() != AsyncTask.Status.FINISHED) {
            commentsTask.cancel(true);
        }

        commentsMgr.removeListener(commentsListener);

        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;
        // The consumers exist only after onCreateView, so an earlier visibility change only
        // records isVisible and onCreateView applies it later.
        if (commentsAdConsumer != null && detailedAdConsumer != null && fullContentAdConsumer != null) {
            commentsAdConsumer.setVisible(isVisible);
            fullContentAdConsumer.setVisible(isVisible);
            detailedAdConsumer.setVisible(isVisible);
            if (isVisible) {
                // Becoming visible makes this page's consumers the active ones for all three
                // managers, then fills ads and reports the item for indexing.
                getCommentsAdManager().setActiveConsumer(commentsAdConsumer);
                getCrossPromoAdManager().setActiveConsumer(detailedAdConsumer);
                getFullContentAdManager().setActiveConsumer(fullContentAdConsumer);
                fillAds();
                indexIfShown();
            }
        }
    }

    public RelatedItems getItem() {
        return relatedItem;
    }

    public long getRelatedId() {
        return relatedId;
    }

    /**
     * Skips everything when detached. Comment ads are requested only while visible, cross-promo
     * ads whenever slots are missing, and full-content ads only for proprietary items. Each
     * request is made only when its consumer reports missing ads.
     */
    private void fillAds() {
        if (getActivity() != null) {
            if (getCommentsAdManager() != null) {
                if (isVisible && commentsAdConsumer.missingAdsCount() > 0) {
                    getCommentsAdManager().fillConsumer(commentsAdConsumer);
                }
            }
            if (getCrossPromoAdManager() != null) {
                if (detailedAdConsumer.missingAdsCount() > 0) {
                    getCrossPromoAdManager().fillConsumer(detailedAdConsumer);
                }
            }
            if (getFullContentAdManager() != null) {
                if (relatedItem != null && relatedItem.proprietaryContent) {
                    if (fullContentAdConsumer.missingAdsCount() > 0) {
                        getFullContentAdManager().fillConsumer(fullContentAdConsumer);
                    }

                }
            }
        }
    }


    /**
     * The host's manager list is indexed by position: 0 for comment ads, 1 for cross-promo ads and
     * 2 for full-content ads.
     */
    public NativeAdsManager getCommentsAdManager() {
        return ((NativeAdsManager.INativeAdActivity) getActivity()).getManagers().get(0);
    }

    public NativeAdsManager getCrossPromoAdManager() {
        return ((NativeAdsManager.INativeAdActivity) getActivity()).getManagers().get(1);
    }

    public NativeAdsManager getFullContentAdManager() {
        return ((NativeAdsManager.INativeAdActivity) getActivity()).getManagers().get(2);
    }


    @Override
    public void onCommentReportPressed(Comment comment) {

        // The snackbar appears only when report returns true. Removal of the entries happens later
        // in commentsListener.onReported.
        if (commentsMgr.report(comment, 0, CommentPostData.createForArticle(relatedItem.clusters.clusterID, relatedItem.itemID))) {
            showSnackbar(R.string.please_wait);
        }
    }

    private void showSnackbar(int res) {
        Snackbar
                .make(recyclerView, res, Snackbar.LENGTH_LONG)
                .show();
    }

    @Override
    public void onCommentBlockPressed(Comment comment) {
        // On success the adapter drops that author's comments and the count is refreshed.
        if (commentsMgr.blockUser(comment.getAuthorNetworkID(), relatedItem.clusters.clusterID, 0, comment.getDisplayName())) {

            adapter.onUserBlocked(comment.getAuthorNetworkID());
            adapter.notifyCommentCountChanged();
        }
    }

    @Override
    public void onCommentReplyPressed(Comment comment) {
        // The dialog posts the reply through CommentsManager, and the new comment reaches the list
        // through commentsListener.onReplied.
        CommentReplyDialog f = CommentReplyDialog.newInstance(comment.getId(),
                CommentPostData.createForArticle(relatedItem.clusters.clusterID, relatedId));

        f.show(getActivity().getSupportFragmentManager(), "CommentReplyDialog");


    }

    @Override
    public void onCommentDeletePressed(Comment comment) {
        // The comment tree is flattened before delete is called, so the entries to remove are
        // known whatever delete does to the comment.
        final List<Comment> flatten = comment.flatten();
        boolean deleted = commentsMgr.delete(comment, CommentPostData.createForArticle(relatedItem.clusters.clusterID, relatedItem.itemID));
        if (deleted) {

            adapter.removeEntries(new Predicate<Comment>() {
                @Override
                public boolean apply(Comment entry) {
                    for (Comment cmt : flatten) {
                        if (cmt.getId() == entry.getId())
                            return true;
                    }
                    return false;
                }
            });
            adapter.notifyCommentCountChanged();

        }
    }

    @Override
    public void onCommentVotePressed(Comment comment, int type, boolean upVote) {
        // The vote is handed to CommentsManager, and the row is redrawn at once if it is still in
        // the list.
        commentsMgr.vote(comment, type, upVote, relatedItem.itemID);
        int position = adapter.getCommentIndex(comment.getId());
        if (position != -1) {
            adapter.notifyItemChanged(position);
        }
    }
}
