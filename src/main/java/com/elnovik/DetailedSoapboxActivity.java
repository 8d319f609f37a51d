package com.elnovik;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.elnovik.data.DataManager;
import com.elnovik.fragments.ChooseIdentityDialog;
import com.elnovik.fragments.CommentLoginDialog;
import com.elnovik.fragments.CommentReplyDialog;
import com.elnovik.fragments.CommentTOSDialog;
import com.elnovik.fragments.SoapboxBottomSheetFragment;
import com.elnovik.model.Comment;
import com.elnovik.model.LoginIdentity;
import com.elnovik.model.SoapboxComments;
import com.elnovik.model.SoapboxEntry;
import com.elnovik.nfa.CommentsAdConsumerV2;
import com.elnovik.nfa.ConfigFetcher;
import com.elnovik.nfa.DetailedAdConsumerV2;
import com.elnovik.social.CommentPostData;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SoapboxManager;
import com.elnovik.tasks.GetPollResultsTask;
import com.elnovik.tasks.GetSoapboxCommentsTask;
import com.elnovik.tasks.GetSoapboxPostTask;
import com.elnovik.tasks.TaskListener;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.Predicate;
import com.elnovik.viewadapters.v2.CommentActionListener;
import com.elnovik.viewadapters.v2.DetailedSoapboxAdapter;
import com.elnovik.viewadapters.v2.SoapboxActionListener;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;
import com.elnovik.viewadapters.v2.recyclermodels.CommentModel;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;
import com.elnovik.viewadapters.v2.recyclermodels.SoapboxPollModel;
import com.elnovik.viewadapters.v2.recyclermodels.SoapboxPostModel;

import java.util.ArrayList;
import java.util.List;

/**
 * One community entry with its comments. The entry is known only by id and type (extras itemID,
 * bundle_sp_entry_type: 0 poll, 1 post), so it is fetched: a poll with its results, a post with its
 * full body. bundle_scroll_comments scrolls to the comments once they are in, bundle_comment_id to
 * one comment. Comments are written in the box at the bottom.
 */
public class DetailedSoapboxActivity extends ActionBarFragmentActivity implements SoapboxActionListener, CommentActionListener {

    private SoapboxEntry entry;
    private boolean scrollToComments;
    private long commentId;

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private DetailedSoapboxAdapter adapter;
    private ProgressBar progress;
    private EditText editComment;
    private ImageView sendComment;
    private ProgressBar commentProgress;
    private ImageLoader imageLoader;

    private NativeAdsManager commentsAdManager;
    private NativeAdsManager detailedAdManager;
    private CommentsAdConsumerV2 commentsAdConsumer;
    private DetailedAdConsumerV2 detailedAdConsumer;

    private SoapboxManager soapboxManager;
    private CommentsManager commentsManager;

    private GetPollResultsTask pollTask;
    private GetSoapboxPostTask postTask;
    private GetSoapboxCommentsTask commentsTask;

    private SoapboxManager.SoapboxListener soapboxListener = new SoapboxManager.SoapboxListener() {
        @Override
        public void onPollResultReceived(SoapboxEntry result) {
            if (result.getId() == entry.getId()) {
                notifyEntryChanged();
            }
        }

        @Override
        public void onPollVoted(SoapboxEntry result, boolean isUpVote) {
            if (result.getId() == entry.getId()) {
                notifyEntryChanged();
            }
        }

        @Override
        public void onError(int code, Object... args) {
            // The entry is rebound so a vote that did not go through shows its state again.
            notifyEntryChanged();
            switch (code) {
                case SoapboxManager.ERROR_OWN_ENTRY:
                    showSnackbar(R.string.error_cannot_vote_self_post);
                    break;
                case SoapboxManager.ERROR_ALREADY_VOTED:
                    showSnackbar(R.string.error_cannot_vote_twice);
                    break;
                case SoapboxManager.ERROR_CONNECTION:
                    showSnackbar(R.string.connection_error);
                    break;
                case SoapboxManager.ERROR_NOT_SIGNED_IN:
                    Intent loginIntent = new Intent(DetailedSoapboxActivity.this, LoginActivity.class);
                    loginIntent.putExtra("login_activity_action_type", LoginActivity.ACTION_SIGNUP);
                    startActivity(loginIntent);
                    break;
                default:
                    showSnackbar(R.string.unknown_error);
                    break;
            }
        }
    };

    private CommentsManager.BaseCommentListener commentsListener = new CommentsManager.BaseCommentListener() {
        @Override
        public void onPosted(Comment comment, int position, long itemId) {
            if (itemId == entry.getId()) {
                editComment.setText("");
                addComment(comment, position);
            }
        }

        @Override
        public void onReplied(Comment comment, int position, long itemId) {
            if (itemId == entry.getId()) {
                addComment(comment, position);
            }
        }

        @Override
        public void onVoted(Comment comment, boolean upVote, long itemId) {
            if (itemId == entry.getId()) {
                int position = adapter.getCommentIndex(comment.getId());
                if (position != -1) {
                    adapter.notifyItemChanged(position);
                }
            }
        }

        @Override
        public void onReported(Comment comment, long itemId) {
            if (itemId == entry.getId()) {
                removeComments(comment.flatten());
            }
        }

        @Override
        public void onLogin(boolean isSilentLogin, boolean isUserLogin, ArrayList<LoginIdentity> loginIdentities) {
            if (isUserLogin && loginIdentities != null && !loginIdentities.isEmpty()) {
                ChooseIdentityDialog.newInstance(loginIdentities).show(getSupportFragmentManager(), "choose_identity");
            }
        }

        @Override
        public void onError(int errorCode, Object... args) {
            hideCommentProgress();
            if (errorCode == CommentsManager.ERROR_NOT_LOGGED_IN) {
                new CommentLoginDialog().show(getSupportFragmentManager(), "CommentLogin");
            } else if (errorCode == CommentsManager.ERROR_TOS_NOT_ACCEPTED) {
                // The login dialog asks for the terms as well, so the terms dialog opens only for a
                // signed-in user.
                if (CommentsManager.isLoggedIn()) {
                    new CommentTOSDialog().show(getSupportFragmentManager(), "tos");
                }
            } else if (errorCode == CommentsManager.ERROR_USER_BANNED) {
                if (args.length > 0 && args[0] instanceof Long) {
                    Snackbar.make(recyclerView, getString(R.string.banned, DateTimeUtil.getBanTime((Long) args[0])), Snackbar.LENGTH_LONG).show();
                }
            } else if (errorCode == CommentsManager.ERROR_BAD_WORDS) {
                showSnackbar(R.string.error_soapbox_bad_words);
            } else if (errorCode == CommentsManager.ERROR_UNKNOWN) {
                showSnackbar(R.string.error_try_again_later);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detailed_soapbox);
        setupOnlyBackButton();

        soapboxManager = SoapboxManager.getInstance(this);
        commentsManager = CommentsManager.getInstance(this);
        imageLoader = new ImageLoader(this);

        long itemID = getIntent().getLongExtra("itemID", -1);
        int type = getIntent().getIntExtra("bundle_sp_entry_type", SoapboxEntry.TYPE_POST);
        scrollToComments = getIntent().getBooleanExtra("bundle_scroll_comments", false);
        commentId = getIntent().getLongExtra("bundle_comment_id", -1);

        // Only the id and type are known; the fetch fills in the rest.
        entry = new SoapboxEntry();
        if (type == SoapboxEntry.TYPE_POLL) {
            entry.pollID = itemID;
        } else {
            entry.postID = itemID;
        }

        progress = (ProgressBar) findViewById(R.id.progress);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        // Managers in the order the item screen uses: comments, then the detailed view.
        commentsAdManager = new NativeAdsManager(this, ConfigFetcher.COMMENTS);
        detailedAdManager = new NativeAdsManager(this, ConfigFetcher.ITEM_VIEW);
        commentsAdConsumer = new CommentsAdConsumerV2(commentsAdManager);
        detailedAdConsumer = new DetailedAdConsumerV2(detailedAdManager, SoapboxPollModel.class, SoapboxPostModel.class);

        adapter = new DetailedSoapboxAdapter(this, recyclerView, scrollToComments, detailedAdConsumer, commentsAdConsumer);
        commentsAdConsumer.setAdapter(adapter);
        detailedAdConsumer.setAdapter(adapter);
        commentsAdConsumer.setVisible(true);
        detailedAdConsumer.setVisible(true);
        commentsAdManager.setActiveConsumer(commentsAdConsumer);
        detailedAdManager.setActiveConsumer(detailedAdConsumer);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                if (dx > 0 || dy > 0) {
                    adapter.setHasScrolled(true);
                }
            }
        });

        editComment = (EditText) findViewById(R.id.enter_comment);
        sendComment = (ImageView) findViewById(R.id.send_comment);
        commentProgress = (ProgressBar) findViewById(R.id.comment_progress);
        sendComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String comment = editComment.getText().toString();
                if (commentsManager.isValidComment(comment, entry.getId())) {
                    commentProgress.setVisibility(View.VISIBLE);
                    sendComment.setVisibility(View.GONE);
                    commentsManager.post(comment, entry);
                }
            }
        });

        fetchEntry();
    }

    /**
     * A poll comes with its results, a post with its body. The comments follow either way.
     */
    private void fetchEntry() {
        progress.setVisibility(View.VISIBLE);
        TaskListener<SoapboxEntry> listener = new TaskListener<SoapboxEntry>() {
            @Override
            public void onSuccess(SoapboxEntry result) {
                if (CommonUtilities.isActivityDestroyed(DetailedSoapboxActivity.this)) {
                    return;
                }
                progress.setVisibility(View.GONE);
                RecyclerViewModel model = entry.isPoll() ?
                        SoapboxPollModel.create(DetailedSoapboxActivity.this, imageLoader, entry, DetailedSoapboxActivity.this, true) :
                        SoapboxPostModel.create(DetailedSoapboxActivity.this, imageLoader, entry, DetailedSoapboxActivity.this, true);
                adapter.setMainEntry(model);
                fetchComments();
                fillAds();
            }

            @Override
            public void onError() {
                if (CommonUtilities.isActivityDestroyed(DetailedSoapboxActivity.this)) {
                    return;
                }
                progress.setVisibility(View.GONE);
                showSnackbar(R.string.connection_error);
            }
        };
        if (entry.isPoll()) {
            pollTask = new GetPollResultsTask(listener, this);
            pollTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, entry);
        } else {
            postTask = new GetSoapboxPostTask(listener, this);
            postTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, entry);
        }
    }

    private void fetchComments() {
        commentsTask = new GetSoapboxCommentsTask(this, new TaskListener<SoapboxComments>() {
            @Override
            public void onSuccess(SoapboxComments comments) {
                if (CommonUtilities.isActivityDestroyed(DetailedSoapboxActivity.this)) {
                    return;
                }
                adapter.addComments(getCommentModels(comments.getAllCommentsFiltered()));
                scrollToComment();
                fillAds();
            }

            @Override
            public void onError() {
                if (CommonUtilities.isActivityDestroyed(DetailedSoapboxActivity.this)) {
                    return;
                }
                showSnackbar(R.string.connection_error);
            }
        });
        commentsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, entry);
    }

    @NonNull
    private List<RecyclerViewModel<Comment, RecyclerView.ViewHolder>> getCommentModels(List<Comment> comments) {
        List<RecyclerViewModel<Comment, RecyclerView.ViewHolder>> models = new ArrayList<>();
        for (Comment comment : comments) {
            RecyclerViewModel model = new CommentModel(this, comment, this, imageLoader, entry.getCommentType());
            models.add(model);
        }
        return models;
    }

    /**
     * A requested comment wins over the plain scroll to the comments. Both are done once.
     */
    private void scrollToComment() {
        int position = -1;
        if (commentId != -1) {
            position = adapter.getCommentIndex(commentId);
            commentId = -1;
        } else if (scrollToComments) {
            position = adapter.getFirstCommentPosition();
        }
        scrollToComments = false;
        if (position != -1) {
            recyclerView.scrollToPosition(position);
        }
    }

    private void addComment(Comment comment, int position) {
        hideCommentProgress();
        hideKeyboard();
        RecyclerViewModel model = new CommentModel(this, comment, this, imageLoader, entry.getCommentType());
        int addedPosition = adapter.addModel(model, position);
        recyclerView.scrollToPosition(addedPosition);
        entry.commentsCount++;
        notifyEntryChanged();
    }

    private void removeComments(final List<Comment> flatten) {
        int removed = adapter.removeEntries(new Predicate<Comment>() {
            @Override
            public boolean apply(Comment comment) {
                for (Comment cmt : flatten) {
                    if (cmt.getId() == comment.getId()) {
                        return true;
                    }
                }
                return false;
            }
        });
        if (removed > 0) {
            entry.commentsCount = Math.max(0, entry.commentsCount - removed);
            notifyEntryChanged();
        }
    }

    /**
     * Rebinds the entry row once it is shown.
     */
    private void notifyEntryChanged() {
        int position = adapter.getSoapboxEntryPosition();
        if (position != -1) {
            adapter.notifyItemChanged(position);
        }
    }

    private void hideCommentProgress() {
        commentProgress.setVisibility(View.GONE);
        sendComment.setVisibility(View.VISIBLE);
    }

    private void hideKeyboard() {
        editComment.clearFocus();
        if (imm != null) {
            imm.hideSoftInputFromWindow(editComment.getWindowToken(), 0);
        }
    }

    private void fillAds() {
        if (detailedAdConsumer.missingAdsCount() > 0) {
            detailedAdManager.fillConsumer(detailedAdConsumer);
        }
        if (commentsAdConsumer.missingAdsCount() > 0) {
            commentsAdManager.fillConsumer(commentsAdConsumer);
        }
    }

    private void showSnackbar(@StringRes int res) {
        Snackbar.make(recyclerView, res, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Tells the opener which entry was shown, so it can update or drop its row.
     */
    private void finishWithResult() {
        Intent data = new Intent();
        data.putExtra("itemID", entry.getId());
        data.putExtra("bundle_sp_entry_type", entry.getType());
        setResult(RESULT_OK, data);
        finish();
    }

    //region SoapboxActionListener
    @Override
    public void onSoapboxEntryPressed(SoapboxEntry entry) {
    }

    @Override
    public void onPollOptionPressed(SoapboxEntry entry, String optionText) {
        soapboxManager.castPollVote(entry, optionText);
    }

    @Override
    public void onSoapboxEntryVotePressed(SoapboxEntry entry, boolean up) {
        soapboxManager.vote(entry, up);
        notifyEntryChanged();
    }

    @Override
    public void onSoapboxEntryActionExpand(SoapboxEntry entry) {
        SoapboxBottomSheetFragment.newInstance(entry).show(getSupportFragmentManager(), SoapboxBottomSheetFragment.TAG);
    }

    @Override
    public void onEntryBlockPressed(SoapboxEntry entry) {
        if (soapboxManager.block(entry)) {
            finishWithResult();
        }
    }

    @Override
    public void onEntryDeletePressed(SoapboxEntry entry) {
        if (soapboxManager.delete(entry)) {
            finishWithResult();
        }
    }

    @Override
    public void onEntryReportPressed(SoapboxEntry entry) {
        if (soapboxManager.report(entry)) {
            finishWithResult();
        }
    }

    @Override
    public void onCommentsPressed(SoapboxEntry entry) {
        int position = adapter.getFirstCommentPosition();
        if (position != -1) {
            recyclerView.smoothScrollToPosition(position);
        }
        editComment.requestFocus();
    }

    @Override
    public void onEntryEditPressed(SoapboxEntry entry) {
        // The compose screen finds the entry in DataManager by mailbox, id and type.
        String mailbox = entry.mailbox == null ? "" : entry.mailbox;
        DataManager.getInstance().storeSoapboxEntry(mailbox, entry);
        Intent intent = new Intent(this, ComposeSoapboxEntryActivity.class);
        intent.putExtra("itemID", entry.getId());
        intent.putExtra("bundle_sp_entry_type", entry.getType());
        intent.putExtra("mailbox", mailbox);
        startActivityForResult(intent, Constants.COMPOSE_SOAPBOX_REQ_CODE);
    }
    //endregion

    //region CommentActionListener
    @Override
    public void onCommentVotePressed(Comment comment, int type, boolean up) {
        commentsManager.vote(comment, type, up, entry.getId());
        int position = adapter.getCommentIndex(comment.getId());
        if (position != -1) {
            adapter.notifyItemChanged(position);
        }
    }

    @Override
    public void onCommentReplyPressed(Comment comment) {
        CommentReplyDialog dialog = CommentReplyDialog.newInstance(comment.getId(), CommentPostData.createForSoapbox(entry));
        dialog.show(getSupportFragmentManager(), "CommentReplyDialog");
    }

    @Override
    public void onCommentDeletePressed(Comment comment) {
        List<Comment> flatten = comment.flatten();
        if (commentsManager.delete(comment, CommentPostData.createForSoapbox(entry))) {
            removeComments(flatten);
        }
    }

    @Override
    public void onCommentReportPressed(Comment comment) {
        if (commentsManager.report(comment, entry.getCommentType(), CommentPostData.createForSoapbox(entry))) {
            showSnackbar(R.string.please_wait);
        }
    }

    @Override
    public void onCommentBlockPressed(Comment comment) {
        if (commentsManager.blockUser(comment.getAuthorNetworkID(), entry.getId(), entry.getCommentType(), comment.getDisplayName())) {
            adapter.onUserBlocked(comment.getAuthorNetworkID());
        }
    }
    //endregion

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An edited post is fetched again so the new title and body show.
        if (requestCode == Constants.COMPOSE_SOAPBOX_REQ_CODE && resultCode == RESULT_OK) {
            fetchEntry();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        soapboxManager.addListener(soapboxListener);
        commentsManager.addListener(commentsListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        soapboxManager.removeListener(soapboxListener);
        commentsManager.removeListener(commentsListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        commentsAdManager.onResume();
        detailedAdManager.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        commentsAdManager.onPause();
        detailedAdManager.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pollTask != null) {
            pollTask.cancel(true);
        }
        if (postTask != null) {
            postTask.cancel(true);
        }
        if (commentsTask != null) {
            commentsTask.cancel(true);
        }
        recyclerView.clearOnScrollListeners();
        adapter.onDestroy();
        commentsAdConsumer.onDestroy();
        detailedAdConsumer.onDestroy();
        commentsAdManager.onDestroy();
        detailedAdManager.onDestroy();
    }
}
