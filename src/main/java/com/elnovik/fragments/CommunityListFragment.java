/*
 * Shows one mailbox's community feed of posts and polls in a RecyclerView, with swipe-to-refresh,
 * an empty state and native ads mixed in. Entries come from DataManager's cache while it is
 * unexpired, otherwise from a GetUserGeneratedContentTask. Either way, transform drops reported,
 * deleted and blocked-author entries before SoapboxAdapter receives them. Local broadcasts, plus
 * manager listeners attached only between onResume and onPause, keep the list current. Item
 * actions reach this fragment as the adapter's SoapboxActionListener. The host activity must be a
 * MainActivity and a NativeAdsManager.INativeAdActivity, and the parent must be a
 * CommunityFragment, because all three are cast without checks.
 */
package com.elnovik.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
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

import com.elnovik.ComposeSoapboxEntryActivity;
import com.elnovik.DetailedSoapboxActivity;
import com.elnovik.LoginActivity;
import com.elnovik.MainActivity;
import com.elnovik.R;
import com.elnovik.data.DataManager;
import com.elnovik.data.cache.CachedDataWrapper;
import com.elnovik.model.LoginIdentity;
import com.elnovik.model.SoapboxEntry;
import com.elnovik.nfa.DefaultFeedConsumer;
import com.elnovik.nfa.SoapboxAdConsumer;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SoapboxManager;
import com.elnovik.social.UserProfileManager;
import com.elnovik.tasks.GetUserGeneratedContentTask;
import com.elnovik.tasks.TaskListener;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.LogUtils;
import com.elnovik.viewadapters.v2.SoapboxActionListener;
import com.elnovik.viewadapters.v2.SoapboxAdapter;
import com.elnovik.viewadapters.v2.VerticalSpaceItemDecoration;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;
import com.elnovik.viewadapters.v2.recyclermodels.SoapboxPollModel;
import com.elnovik.viewadapters.v2.recyclermodels.SoapboxPostModel;

import java.util.ArrayList;
import java.util.List;

public class CommunityListFragment extends Fragment implements SoapboxActionListener {
    private CommunityFragment parentFragment;
    private MainActivity mainActivity;
    private RecyclerView recyclerView;
    private SoapboxAdapter soapboxAdapter;
    private DefaultFeedConsumer adConsumer;
    private LinearLayoutManager linearLayoutManager;
    private SwipeRefreshLayout swipeToRefresh;
    private ProgressBar progressBar;
    private View emptyView;
    private TextView emptyViewTitle;
    /**
     * True while fillAdsRunnable is queued but has not run yet, so fast scrolling past several
     * multiples of five posts it only once.
     */
    private boolean postedFillRunnable;
    /**
     * Copy of the last setUserVisibleHint value, false until one arrives; it gates scroll handling
     * and the identity chooser dialog.
     */
    private boolean isVisible;
    private GetUserGeneratedContentTask getUserGeneratedContentTask;
    /**
     * Last loaded feed; null or expired means onResume and onHiddenChanged reload. A fetch whose
     * filtered result is empty does not assign it, so after refresh it stays null and the next
     * resume or unhide fetches again.
     */
    @Nullable
    private CachedDataWrapper<List<SoapboxEntry>> data;
    /**
     * Read from the arguments in onCreate, sent to the fetch task, and compared against the
     * mailbox of new-entry broadcasts.
     */
    private String mailbox;

    private SoapboxManager soapboxManager;
    private CommentsManager commentsManager;
    /**
     * Sends SoapboxManager errors to handleError; it is attached only while the fragment is
     * resumed, so errors raised while paused show nothing here.
     */
    private SoapboxManager.SoapboxListener soapboxListener = new SoapboxManager.SoapboxListener() {
        @Override
        public void onError(int error, Object... args) {
            handleError(error, args);
        }
    };

    /**
     * Comment-manager callbacks, also attached only while resumed.
     */
    private CommentsManager.BaseCommentListener commentsListener = new CommentsManager.BaseCommentListener() {
        @Override
        public void onLogin(boolean isSilentLogin, boolean isUserLogin, ArrayList<LoginIdentity> identities) {
            // The identity chooser opens only for a non-empty identity list and only while this
            // page is the visible one, so a hidden sibling page does not open a second dialog.
            if (identities != null && !identities.isEmpty() && isVisible) {
                ChooseIdentityDialog.newInstance(identities).show(getFragmentManager(), "choose_identity");
            }
        }

        @Override
        public void onUserBlocked(String networkID) {
            super.onUserBlocked(networkID);
            if (soapboxAdapter != null) {
                // Drops entries by the newly blocked author from the adapter; if that empties the
                // list, the empty state replaces it.
                soapboxAdapter.filterBlocked();

                if (soapboxAdapter.getItemCount() == 0) {
                    showEmptyView();
                }
            }
        }
    };

    /**
     * Registered in onCreate for three actions and unregistered in onDestroy, so it can fire
     * before the view exists or after the fragment detaches; the first check ignores those calls.
     */
    private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isAdded() || CommonUtilities.isActivityDestroyed(getActivity())) {
                LogUtils.LOGW("WARNING", "BroadcastReceiver while fragment detached");
                return;
            }

            if (intent.getAction().equals("event_font") && soapboxAdapter != null) {
                // A font change rebinds every row so the text is measured again, without reloading
                // data.
                soapboxAdapter.notifyItemRangeChanged(0, soapboxAdapter.getItemCount());
            }

            if (intent.getAction().equals("event_language_changed")) {
                refresh();
            }
            if (intent.getAction().equals("event_new_community_entry")) {
                // Missing extras default to id -1 and type 0; onNewEntryPosted then ignores the
                // event unless DataManager still returns an entry for them.
                long id = intent.getLongExtra("itemID", -1);
                String mailbox = intent.getStringExtra("mailbox");
                int entryType = intent.getIntExtra("bundle_sp_entry_type", 0);
                onNewEntryPosted(id, entryType, mailbox);
            }
        }
    };

    /**
     * Puts the mailbox into the arguments, which Android keeps when it recreates the fragment;
     * onCreate reads it without a null check, so instances must come from here.
     */
    public static CommunityListFragment getInstance(String mailbox) {
        CommunityListFragment singleEntryFragment = new CommunityListFragment();

        Bundle args = new Bundle();
        args.putString("mailbox", mailbox);
        singleEntryFragment.setArguments(args);

        return singleEntryFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        soapboxManager = SoapboxManager.getInstance(getContext());
        commentsManager = CommentsManager.getInstance(getContext());

        // Re-hides a fragment that was hidden when its state was saved, because the hidden flag
        // itself is not restored with it.
        if (savedInstanceState != null && savedInstanceState.getBoolean(HIDDEN_STATE, false)) {
            getFragmentManager().beginTransaction().hide(this).commit();
        }

        IntentFilter filter = new IntentFilter("event_font");
        filter.addAction("event_language_changed");
        filter.addAction("event_new_community_entry");
        // Registered against the activity; onDestroy unregisters the same receiver through
        // getContext, which is the same activity while attached.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(eventReceiver, filter);

        mailbox = getArguments().getString("mailbox");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Direct cast, so a host that is not a MainActivity throws ClassCastException on attach.
        mainActivity = (MainActivity) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_live, container, false);

        swipeToRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_view);
        swipeToRefresh.setColorSchemeColors(getResources().getColor(R.color.primary),
                getResources().getColor(R.color.secondary));
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar_fragment);
        emptyView = view.findViewById(R.id.empty_view);
        emptyViewTitle = (TextView) view.findViewById(R.id.text_empty_title);
        emptyViewTitle.setText(getString(R.string.empty_state_live));
        // Needed by the scroll listener to hide and show the parent's floating action button.
        parentFragment = (CommunityFragment) getParentFragment();

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // A hidden page ignores scroll events, so it neither moves the FAB nor asks for
                // ads.
                if (isVisible) {
                    if (parentFragment != null) {
                        if (dy > 0) { // scrolling down
                            parentFragment.hideFAB();
                        } else if (dy < 0) { // scrolling up
                            parentFragment.showFAB();
                        }
                    }

                    // fill ad consumer
                    int lastVisiblePosition = linearLayoutManager.findLastVisibleItemPosition();
                    // Ad filling is checked only when the last visible row is a multiple of five.
                    // For example, at last visible position 10 with missingAdsCount 2, the flag is
                    // set and one fill is posted; positions 11 to 14 do nothing.
                    if (lastVisiblePosition % 5 == 0 && !postedFillRunnable) {
                        if (adConsumer != null) {
                            int missingAds = adConsumer.missingAdsCount();
                            if (missingAds > 0) {
                                postedFillRunnable = true;
                                // Posting runs the fill on a later pass of the main loop instead
                                // of inside the scroll callback, and the flag blocks duplicates
                                // until it runs.
                                recyclerView.post(fillAdsRunnable);
                            }
                        }
                    }
                }
            }
        });

        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        // The consumer and adapter refer to each other: the consumer is built first so the adapter
        // can take it, then setAdapter closes the loop.
        adConsumer = new SoapboxAdConsumer(getContext(), getAdManager());
        soapboxAdapter = new SoapboxAdapter(getActivity(), adConsumer);
        recyclerView.setAdapter(soapboxAdapter);
        adConsumer.setAdapter(soapboxAdapter);

        // Sixteen units, converted through getSizeInDp, of vertical spacing between rows.
        int space = CommonUtilities.getSizeInDp(getContext(), 16);
        VerticalSpaceItemDecoration spaceDecoration = new VerticalSpaceItemDecoration(space);
        recyclerView.addItemDecoration(spaceDecoration);

        // An unexpired cache is shown at once. A missing or expired one is left for onResume,
        // which sees data in that state and calls refresh.
        data = DataManager.getInstance().getSoapboxFeedEntries(mailbox);
        if (data != null && !data.isExpired()) {
            List<RecyclerViewModel<?, RecyclerView.ViewHolder>> recyclerViewData = transform(data.getData());
            if (recyclerViewData == null || recyclerViewData.isEmpty()) {
                showEmptyView();
            } else {
                soapboxAdapter.setData(recyclerViewData);
                soapboxAdapter.notifyDataSetChanged();
            }
        }

        swipeToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeToRefresh.setRefreshing(true);
                refresh();
            }
        });

        // setUserVisibleHint may have run before the view existed, when adConsumer was still null
        // and its ad handling was skipped; calling it again with the stored flag applies that
        // handling now.
        setUserVisibleHint(isVisible);

        return view;
    }

    /**
     * The action code goes to LoginActivity as an extra. With startForResult the result returns to
     * this fragment; otherwise no result is delivered.
     */
    public void startSignInActivity(final int actionForLoginActivity, boolean startForResult) {
        Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
        loginIntent.putExtra("login_activity_action_type", actionForLoginActivity);

        if (startForResult) {
            startActivityForResult(loginIntent, Constants.LOGIN_ACTIVITY_REQ_CODE);
        } else {
            startActivity(loginIntent);
        }
    }

    /**
     * Clearing data first means that even if the fetch is skipped because one is running, or it
     * fails, the feed still counts as stale on the next resume or unhide.
     */
    private void refresh() {
        data = null;
        fetchDataAsync();
    }

    /**
     * Never returns null; null or empty input gives an empty list. One ImageLoader is shared by
     * all models built in a call. Entries that are neither polls nor posts are silently dropped.
     */
    private List<RecyclerViewModel<?, RecyclerView.ViewHolder>> transform(List<SoapboxEntry> data) {
        ArrayList<RecyclerViewModel<?, RecyclerView.ViewHolder>> recyclerModels = new ArrayList<>();
        if (data != null && !data.isEmpty()) {
            ImageLoader imageLoader = new ImageLoader(getContext());
            for (SoapboxEntry entry : data) {
                // Entries the user reported or deleted, or whose author they blocked, are filtered
                // here so they never reach the adapter.
                if (soapboxManager.isReported(entry) || soapboxManager.isDeleted(entry) ||
                    commentsManager.isCommentingUserBlocked(entry.authorNetworkID)) { // skip this item
                    continue;
                } else if (entry.isPoll()) {
                    recyclerModels.add(SoapboxPollModel.create(getContext(), imageLoader, entry, this, false));
                } else if (entry.isPost()) {
                    recyclerModels.add(SoapboxPostModel.create(getContext(), imageLoader, entry, this, false));
                }
            }
        }
        return recyclerModels;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (!hidden) {
            if (data == null || data.isExpired()) {
                refresh();
            }
        }
        if (hidden) {
            UserProfileManager.getInstance(getContext()).markEngagementsAsSeen();
        }
    }

    private void fetchDataAsync() {
        // Only one fetch runs at a time. While one is running, a further call changes neither the
        // views nor the task.
        if (getUserGeneratedContentTask == null || getUserGeneratedContentTask.getStatus() != AsyncTask.Status.RUNNING) {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

            getUserGeneratedContentTask = new GetUserGeneratedContentTask(new TaskListener<GetUserGeneratedContentTask.Response>() {
                @Override
                public void onSuccess(GetUserGeneratedContentTask.Response result) {
                    stopRefresh();
                    // The raw wrapper in result.entries becomes data only when filtering leaves at
                    // least one item to show.
                    List<RecyclerViewModel<?, RecyclerView.ViewHolder>> recyclerViewData = transform(result.entries.getData());
                    if (recyclerViewData == null || recyclerViewData.isEmpty()) {
                        showEmptyView();
                    } else {
                        hideEmptyView();

                        data = result.entries;

                        soapboxAdapter.setData(recyclerViewData);
                        soapboxAdapter.notifyDataSetChanged();

                        progressBar.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onError() {
                    progressBar.setVisibility(View.GONE);
                    stopRefresh();
                    // On failure the adapter keeps whatever it held, so old rows stay visible; the
                    // empty state appears only when there is nothing to show.
                    if (soapboxAdapter.getItemCount() == 0) {
                        showEmptyView();
                    } else {
                        hideEmptyView();
                    }
                    showSnackbar(R.string.connection_error);
                }
            }, getContext());

            // The thread-pool executor lets this fetch run alongside other AsyncTasks instead of
            // queuing behind them on the default serial executor.
            getUserGeneratedContentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mailbox);
        }
    }

    private void hideEmptyView() {
        recyclerView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
    }

    /**
     * Posted through the RecyclerView so it runs on the UI thread after the current work; it
     * clears the spinner only if a refresh gesture started it.
     */
    public void stopRefresh() {
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (swipeToRefresh.isRefreshing()) {
                    swipeToRefresh.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Sets the empty-state image above the title each time, with 32 units of padding, and hides
     * both the list and the progress bar.
     */
    private void showEmptyView() {
        emptyView.setVisibility(View.VISIBLE);

        Drawable emptyDrawable = ContextCompat.getDrawable(getActivity(),
                R.drawable.ic_empty_state_live);
        emptyViewTitle.setCompoundDrawablesWithIntrinsicBounds(null, emptyDrawable, null, null);
        emptyViewTitle.setCompoundDrawablePadding(CommonUtilities.getSizeInDp(getActivity(), 32));

        emptyView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);

        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels with interruption, so a fetch in progress may still stop partway.
        if (getUserGeneratedContentTask != null) {
            getUserGeneratedContentTask.cancel(true);

        }
        // Then detaches the scroll listener, releases the adapter and unregisters the receiver;
        // these use views from onCreateView and the receiver from onCreate.
        recyclerView.clearOnScrollListeners();
        soapboxAdapter.onDestroy();

        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(eventReceiver);
    }

    private static final String HIDDEN_STATE = "hidden";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back in onCreate to restore hiding after recreation.
        outState.putBoolean(HIDDEN_STATE, isHidden());
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;

        if (adConsumer != null) {
            adConsumer.setVisible(isVisibleToUser);

            if (isVisible) {
                NativeAdsManager adsManager = getAdManager();
                if (adsManager != null) {
                    adsManager.setActiveConsumer(adConsumer);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detached here and reattached in onResume, so manager callbacks touch the views only
        // while the fragment is resumed.
        commentsManager.removeListener(commentsListener);
        soapboxManager.removeListener(soapboxListener);
        soapboxAdapter.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        commentsManager.addListener(commentsListener);
        soapboxManager.addListener(soapboxListener);
        soapboxAdapter.onResume();
        // Removes entries by authors blocked elsewhere while this page was paused, before the
        // empty check and the stale-data reload.
        soapboxAdapter.filterBlocked();
        if (soapboxAdapter.getItemCount() == 0) {
            showEmptyView();
        }

        if (data == null || data.isExpired()) {
            refresh();
        }
    }

    @Override
    public void onSoapboxEntryPressed(SoapboxEntry entry) {
        startDetailedActivity(entry, false);
    }

    @Override
    public void onPollOptionPressed(SoapboxEntry model, String optionID) {
        SoapboxManager.getInstance(getContext()).castPollVote(model, optionID);
    }

    @Override
    public void onSoapboxEntryVotePressed(SoapboxEntry model, boolean isUpVote) {
        SoapboxManager.getInstance(getContext()).vote(model, isUpVote);
        // Rebinds the voted row straight away; errors such as a second vote arrive later through
        // soapboxListener.
        soapboxAdapter.notifyItemChanged(soapboxAdapter.indexById(model.getId()));
    }

    @Override
    public void onSoapboxEntryActionExpand(SoapboxEntry entry) {
        BottomSheetDialogFragment bottomSheetDialogFragment = SoapboxBottomSheetFragment.newInstance(entry);
        bottomSheetDialogFragment.show(getChildFragmentManager(), SoapboxBottomSheetFragment.TAG);
    }

    @Override
    public void onEntryBlockPressed(SoapboxEntry entry) {
        // Only tells the manager; the list is not changed here.
        soapboxManager.block(entry);
    }

    @Override
    public void onEntryDeletePressed(SoapboxEntry entry) {
        // The row is removed only when the manager accepts the delete. The empty check runs in
        // either case.
        if (soapboxManager.delete(entry)) {
            soapboxAdapter.removeEntry(entry);
        }

        if (soapboxAdapter.getItemCount() == 0) {
            showEmptyView();
        }
    }

    @Override
    public void onEntryReportPressed(SoapboxEntry entry) {
        // The same flow as delete: removal only on success, then the empty check.
        if (soapboxManager.report(entry)) {
            soapboxAdapter.removeEntry(entry);
        }

        if (soapboxAdapter.getItemCount() == 0) {
            showEmptyView();
        }
    }

    @Override
    public void onCommentsPressed(SoapboxEntry entry) {
        startDetailedActivity(entry, true);
    }

    @Override
    public void onEntryEditPressed(SoapboxEntry entry) {
        Intent detailedIntent = new Intent(getActivity(), ComposeSoapboxEntryActivity.class);
        detailedIntent.putExtra("itemID", entry.getId());
        detailedIntent.putExtra("bundle_sp_entry_type", entry.getType());
        detailedIntent.putExtra("mailbox", mailbox);
        // Request code 6 goes to the parent CommunityFragment, which rebroadcasts the result as a
        // new-community-entry event. Login uses 7.
        getParentFragment().startActivityForResult(detailedIntent, Constants.COMPOSE_SOAPBOX_REQ_CODE);
    }

    public void startDetailedActivity(SoapboxEntry entry, boolean scrollComments) {
        Intent detailedIntent = new Intent(getActivity(), DetailedSoapboxActivity.class);
        detailedIntent.putExtra("itemID", entry.getId());
        detailedIntent.putExtra("bundle_sp_entry_type", entry.getType());
        detailedIntent.putExtra("bundle_scroll_comments", scrollComments);
        // Started from the activity, so the result goes to the activity's onActivityResult, not to
        // this fragment.
        getActivity().startActivityForResult(detailedIntent, Constants.SOAPBOX_REQ_CODE);
    }

    /**
     * Turns a manager error code into user feedback. Where the arguments carry the entry, that row
     * is rebound so its vote state matches the manager again; a missing row, index -1, is skipped.
     */
    private void handleError(int type, Object[] data) {
        switch (type) {
            case SoapboxManager.ERROR_CONNECTION:
                showSnackbar(R.string.connection_error);
                break;
            case SoapboxManager.ERROR_ALREADY_VOTED:
                if (data.length > 0) {
                    SoapboxEntry entry = (SoapboxEntry) data[0];
                    int changePosition = soapboxAdapter.indexById(entry.getId());
                    if (changePosition != -1){
                        soapboxAdapter.notifyItemChanged(changePosition);
                    }
                    showSnackbar(R.string.error_cannot_vote_twice);
                } else {
                    showSnackbar(R.string.connection_error);
                }
                break;
            case SoapboxManager.ERROR_OWN_ENTRY:
                showSnackbar(R.string.error_cannot_vote_self_post);
                break;
            case SoapboxManager.ERROR_NOT_SIGNED_IN:
                // Opens login with action 2 and no result expected; the vote is not retried
                // afterwards.
                startSignInActivity(2, false);
                break;
            default:
                // Unlike ERROR_ALREADY_VOTED, this case checks for null arguments and for the
                // entry's type before casting.
                if (data != null && data.length > 0 && data[0] instanceof SoapboxEntry) {
                    SoapboxEntry entry = (SoapboxEntry) data[0];
                    int changePosition = soapboxAdapter.indexById(entry.getId());
                    if (changePosition != -1){
                        soapboxAdapter.notifyItemChanged(changePosition);
                    }
                }
                showSnackbar(R.string.unknown_error);
                break;
        }
    }

    private void showSnackbar(@StringRes int stringRes) {
        // Anchored on emptyView, which exists whether or not the list is shown; Snackbar looks
        // upward from it for a suitable parent.
        Snackbar.make(emptyView, stringRes, Snackbar.LENGTH_LONG).show();
    }

    private Runnable fillAdsRunnable = new Runnable() {
        @Override
        public void run() {
            // A fill that runs after detach skips the manager, but the flag is still reset so
            // later scrolls can post again.
            if (getActivity() != null) {
                NativeAdsManager adsManager = getAdManager();
                if (adsManager != null) {
                    adsManager.fillConsumer(adConsumer);
                }
            }
            postedFillRunnable = false;
        }
    };

    public NativeAdsManager getAdManager() {
        // Takes the first manager the host activity lists, so the host must implement that
        // interface and list at least one manager.
        return ((NativeAdsManager.INativeAdActivity) getActivity()).getManagers().get(0);
    }

    private RecyclerViewModel createModel(SoapboxEntry entry) {
        // Unlike transform, every entry that is not a poll becomes a post model here, and each
        // call builds its own ImageLoader.
        return entry.isPoll() ?
                SoapboxPollModel.create(getActivity(), new ImageLoader(getContext()), entry, this, false) :
                SoapboxPostModel.create(getActivity(), new ImageLoader(getContext()), entry, this, false);
    }

    private void onNewEntryPosted(long entryId, int entryType, String mailbox) {
        SoapboxEntry entry = DataManager.getInstance().getSoapboxEntry(mailbox, entryId, entryType);
        // Events for other mailboxes, or for entries DataManager no longer has, are ignored.
        if (entry != null && this.mailbox.equals(mailbox)) {
            int entryPosition = soapboxAdapter.indexById(entry.getId());

            // For example, a freshly composed entry with id 42 that the adapter lacks gives index
            // -1, so it is inserted at position 0, scrolled into view, and the empty state is
            // hidden.
            if (entryPosition == -1) {
                // add entry to list
                soapboxAdapter.addModel(createModel(entry), 0);
                recyclerView.scrollToPosition(0);
                hideEmptyView();
            } else {
                // update entry
                soapboxAdapter.notifyItemChanged(entryPosition);
            }
        }
    }
}
