/*
 * Shows a profile's soapbox entries as a list of poll and post cards, with an empty state when
 * there are none. The entries arrive by the local broadcast "bundle_sp_entries" or from saved
 * state. onDataReady then turns them into recycler models and replaces the adapter contents. As
 * the cards' action listener, the fragment forwards votes, blocks, deletes and reports to
 * SoapboxManager. After a successful block, delete or report, it removes the matching entries from
 * both the adapter and the saved list. Failures come back through the manager listener as error
 * codes shown in a snackbar. The listener and receiver are attached only between onResume and
 * onPause.
 */
package com.elnovik.grow.userprofile;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnovik.ComposeSoapboxEntryActivity;
import com.elnovik.DetailedSoapboxActivity;
import com.elnovik.R;
import com.elnovik.fragments.SoapboxBottomSheetFragment;
import com.elnovik.model.SoapboxEntry;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SoapboxManager;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.Predicate;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.v2.SoapboxActionListener;
import com.elnovik.viewadapters.v2.SoapboxAdapter;
import com.elnovik.viewadapters.v2.VerticalSpaceItemDecoration;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;
import com.elnovik.viewadapters.v2.recyclermodels.SoapboxPollModel;
import com.elnovik.viewadapters.v2.recyclermodels.SoapboxPostModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UserPostsFragment extends Fragment implements SoapboxActionListener {

    /**
     * This list is the one written to saved state, so every removal is applied to it as well as to
     * the adapter.
     */
    ArrayList<SoapboxEntry> soapboxEntries;
    RecyclerView recyclerView;
    SoapboxAdapter soapboxAdapter;
    private LinearLayout bottomSheetView;
    private View emptyView;
    private TextView emptyViewTitle;
    private CommentsManager commentsManager;
    private SoapboxManager soapboxManager;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both managers are fetched once here and used by the action handlers and the block
        // predicate.
        soapboxManager = SoapboxManager.getInstance(getContext());
        commentsManager = CommentsManager.getInstance(getContext());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_user_posts, container, false);
        recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        soapboxAdapter = new SoapboxAdapter(getContext());
        recyclerView.setAdapter(soapboxAdapter);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        // The 16 value is converted by getSizeInDp and used as the vertical gap between cards.
        int space = CommonUtilities.getSizeInDp(getContext(),16);
        VerticalSpaceItemDecoration spaceDecoration = new VerticalSpaceItemDecoration(space);
        recyclerView.addItemDecoration(spaceDecoration);

        emptyView = v.findViewById(R.id.empty_view);
        emptyViewTitle = (TextView) v.findViewById(R.id.text_empty_title);
        emptyViewTitle.setText(getString(R.string.empty_state_user_posts));
        // The bottom sheet is looked up in the host activity's layout, not in this fragment's
        // view, so the activity must contain R.id.bottom_sheet.
        bottomSheetView = (LinearLayout) getActivity().findViewById(R.id.bottom_sheet);
        UIUtils.tintAllTextViews(bottomSheetView,ContextCompat.getColor(getContext(), R.color.comment_actions_default));
        return v;
    }

    /**
     * Any null or empty list shows the empty state. Otherwise the whole adapter content is rebuilt
     * and fully refreshed, not diffed.
     */
    private void onDataReady(){
        if (soapboxEntries == null || soapboxEntries.isEmpty()) {
            showEmptyView();
            return;
        }
        hideEmptyView();
        soapboxAdapter.setData(transform(soapboxEntries));
        soapboxAdapter.notifyDataSetChanged();
    }

    private void hideEmptyView(){
        recyclerView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
    }
    /**
     * Places the empty-state icon above the title with 32 units of padding converted by
     * getSizeInDp, then swaps the list for the empty view.
     */
    private void showEmptyView(){
        emptyView.setVisibility(View.VISIBLE);
        Drawable emptyDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_empty_state_live);
        emptyViewTitle.setCompoundDrawablesWithIntrinsicBounds(null, emptyDrawable, null, null);
        emptyViewTitle.setCompoundDrawablePadding(CommonUtilities.getSizeInDp(getActivity(),32));
        emptyView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The filter also accepts "ACTION_PAGE_SELECT", but onReceive acts only on
        // "bundle_sp_entries", so page-select broadcasts are received and ignored. Broadcasts sent
        // while paused do not reach this fragment.
        soapboxManager.addListener(soapboxListener);
        soapboxAdapter.onResume();
        IntentFilter intentFilter = new IntentFilter("bundle_sp_entries");
        intentFilter.addAction("ACTION_PAGE_SELECT");
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(receiver, intentFilter);
    }

    private SoapboxManager.SoapboxListener soapboxListener = new SoapboxManager.SoapboxListener() {
        @Override
        public void onError(int code, Object... obj) {
            handleError(code, obj);
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        soapboxManager.removeListener(soapboxListener);
        soapboxAdapter.onPause();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);

    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Attachment is checked before the action, so any broadcast arriving while detached
            // only logs a warning.
            if (isAdded() && !CommonUtilities.isActivityDestroyed(getActivity())) {
                if (intent.getAction().equals("bundle_sp_entries")) {
                    soapboxEntries = intent.getParcelableArrayListExtra("bundle_sp_entries");
                    onDataReady();
                }
            } else {
                LogUtils.LOGW("WARNING", "BroadcastReceiver while fragment detached");
            }
        }
    };

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Restored entries replace the current list. Without a bundle, entries already held by
        // this instance are rebound into the new view.
        if (savedInstanceState != null) {
            soapboxEntries = savedInstanceState.getParcelableArrayList("bundle_sp_entries");
            onDataReady();
        } else if (soapboxEntries != null) {
            onDataReady();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity())
                .unregisterReceiver(receiver);
        // The adapter's onResume, onPause and onDestroy are driven from the matching fragment
        // callbacks.
        soapboxAdapter.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (soapboxEntries != null) {
            outState.putParcelableArrayList("bundle_sp_entries", soapboxEntries);
        }
    }

    /**
     * Entries that are neither polls nor posts are skipped, and one ImageLoader is shared by every
     * model built in a call. For example, [poll, post, other] gives two models. Null or empty
     * input gives an empty list.
     */
    private List<RecyclerViewModel<?, RecyclerView.ViewHolder>> transform(List<SoapboxEntry> data) {

        ArrayList<RecyclerViewModel<?,RecyclerView.ViewHolder>> recyclerModels = new ArrayList<>();
        if (data != null && !data.isEmpty()) {
            ImageLoader imageLoader = new ImageLoader(getContext());
            for(SoapboxEntry entry : data){
                if (entry.isPoll()){
                    recyclerModels.add(
                            SoapboxPollModel.create(
                                    getContext(),
                                    imageLoader,
                                    entry,
                                    this,
                                    false));
                } else if (entry.isPost()){
                    recyclerModels.add(
                            SoapboxPostModel.create(
                                    getContext(),
                                    imageLoader,
                                    entry,
                                    this,
                                    false));
                }
            }
        }
        return recyclerModels;
    }

    @Override
    public void onSoapboxEntryPressed(SoapboxEntry entry) {
        startDetailedActivity(entry, false);
    }

    @Override
    public void onPollOptionPressed(SoapboxEntry model, String option) {
        // The outcome arrives later; failures reach handleError through soapboxListener.
        SoapboxManager.getInstance(getContext()).castPollVote(model, option);
    }

    @Override
    public void onSoapboxEntryVotePressed(SoapboxEntry model, boolean isUpVote) {
        SoapboxManager.getInstance(getContext()).vote(model, isUpVote);
        // Rebinds the card at once so it reflects the vote state held by the manager.
        soapboxAdapter.notifyItemChanged(soapboxAdapter.indexById(model.getId()));
    }

    @Override
    public void onSoapboxEntryActionExpand(SoapboxEntry entry) {
        BottomSheetDialogFragment bottomSheetDialogFragment = SoapboxBottomSheetFragment.newInstance(entry);
        bottomSheetDialogFragment.show(getChildFragmentManager(), SoapboxBottomSheetFragment.TAG);
    }

    @Override
    public void onEntryBlockPressed(SoapboxEntry entry) {
        // After a successful block, every entry whose author is now blocked is removed, not only
        // the pressed one. The same predicate is applied to the adapter and to the saved list so
        // they stay in step.
        if (soapboxManager.block(entry)){
            Predicate<SoapboxEntry> blocked = new Predicate<SoapboxEntry>() {
                @Override
                public boolean apply(SoapboxEntry entry) {
                    return commentsManager.isCommentingUserBlocked(entry.authorNetworkID);
                }
            };
            soapboxAdapter.removeEntries(blocked);
            removeSavedEntries(blocked);
        }
        // The empty check runs whether or not the block succeeded.
        if (soapboxAdapter.getItemCount()==0){
            showEmptyView();
        }
    }

    @Override
    public void onEntryDeletePressed(SoapboxEntry entry) {
        // Delete and report remove only the pressed entry, from both the adapter and the saved
        // list.
        if (soapboxManager.delete(entry)) {
            soapboxAdapter.removeEntry(entry);
            removeSavedEntry(entry);
        }
        if (soapboxAdapter.getItemCount()==0){
            showEmptyView();
        }
    }

    @Override
    public void onEntryReportPressed(SoapboxEntry entry) {
        if (soapboxManager.report(entry)){
            soapboxAdapter.removeEntry(entry);
            removeSavedEntry(entry);
        }
        if (soapboxAdapter.getItemCount()==0){
            showEmptyView();
        }
    }

    /**
     * Matches by id rather than by reference, because entries in the saved list can be separate
     * objects from the one on the card.
     */
    private void removeSavedEntry(final SoapboxEntry removed) {
        removeSavedEntries(new Predicate<SoapboxEntry>() {
            @Override
            public boolean apply(SoapboxEntry e) {
                return Long.valueOf(e.getId()).equals(removed.getId());
            }
        });
    }

    private void removeSavedEntries(Predicate<SoapboxEntry> predicate) {
        if (soapboxEntries == null) {
            return;
        }
        // Removal goes through the iterator so the list can be changed while it is being walked.
        for (Iterator<SoapboxEntry> it = soapboxEntries.iterator(); it.hasNext(); ) {
            if (predicate.apply(it.next())) {
                it.remove();
            }
        }
    }

    @Override
    public void onCommentsPressed(SoapboxEntry entry) {
        startDetailedActivity(entry, true);
    }

    @Override
    public void onEntryEditPressed(SoapboxEntry entry) {
        // The id, type and mailbox identify the entry to edit; the result returns to
        // onActivityResult under COMPOSE_SOAPBOX_REQ_CODE.
        Intent i = new Intent(getActivity(), ComposeSoapboxEntryActivity.class);
        i.putExtra("itemID", entry.getId());
        i.putExtra("bundle_sp_entry_type", entry.getType());
        i.putExtra("mailbox", entry.mailbox);
        startActivityForResult(i, Constants.COMPOSE_SOAPBOX_REQ_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The edit changed the entry in place, so its card is only rebound.
        if (requestCode == Constants.COMPOSE_SOAPBOX_REQ_CODE && resultCode == Activity.RESULT_OK && data != null) {
            // A missing "itemID" defaults to -1, and an index of -1 means the entry is not in the
            // adapter, so nothing is rebound.
            int position = soapboxAdapter.indexById(data.getLongExtra("itemID", -1));
            if (position != -1) {
                soapboxAdapter.notifyItemChanged(position);
            }
        }
    }

    /**
     * The comments button passes true for scrollToComments and a card press passes false.
     * Otherwise both open the same detail screen.
     */
    public void startDetailedActivity(SoapboxEntry entry, boolean scrollToComments) {
        Intent i = new Intent(getActivity(), DetailedSoapboxActivity.class);
        i.putExtra("itemID", entry.getId());
        i.putExtra("bundle_sp_entry_type", entry.getType());
        i.putExtra("bundle_scroll_comments", scrollToComments);
        startActivity(i);
    }

    /**
     * handle errors while interacting with soapbox manager
     *
     * @param code the error code
     */
    private void handleError(int code, Object[] obj) {
        // ERROR_OWN_ENTRY and ERROR_CONNECTION only show a message. ERROR_ALREADY_VOTED with an
        // entry first rebinds that card so a rejected vote is redrawn. Unknown codes rebind the
        // card only when the first argument is a SoapboxEntry.
        switch (code) {
            case SoapboxManager.ERROR_OWN_ENTRY:
                showSnackbar(R.string.error_cannot_vote_self_post);
                break;

            case SoapboxManager.ERROR_ALREADY_VOTED:
                if (obj.length > 0){
                    SoapboxEntry pollEntry = (SoapboxEntry) obj[0];
                    int index1 = soapboxAdapter.indexById(pollEntry.getId());
                    if (index1!=-1){
                        soapboxAdapter.notifyItemChanged(index1);
                    }
                    showSnackbar(R.string.error_cannot_vote_twice);
                    break;
                }
                // without an entry this falls through to the connection error

            case SoapboxManager.ERROR_CONNECTION:
                showSnackbar(R.string.connection_error);
                break;

            default:
                // the error concerns single item, update it
                if ((obj != null && obj.length > 0) && (obj[0] instanceof SoapboxEntry)) {
                    SoapboxEntry entry = (SoapboxEntry) obj[0];
                    int index = soapboxAdapter.indexById(entry.getId());
                    if (index != -1) {
                        soapboxAdapter.notifyItemChanged(index);
                    }
                }
                showSnackbar(R.string.unknown_error);
                break;
        }
    }

    private void showSnackbar(@StringRes int message) {
        // The snackbar is anchored to the recycler view, so it needs the view to have been
        // created.
        Snackbar.make(recyclerView, message, Snackbar.LENGTH_LONG).show();
    }
}
