/*
 * Shows the comment being replied to, with a field for the reply, and posts the reply through
 * CommentsManager. The parent is looked up from the post data and parent id in the arguments, and
 * its body and avatar fill the top of the layout. Send is enabled only for non-empty text. The
 * text must pass isValidComment before the reply is posted and the dialog closes.
 */
package com.elnovik.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnovik.R;
import com.elnovik.model.Comment;
import com.elnovik.social.CommentPostData;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.ImageLoader;

public class CommentReplyDialog extends DialogFragment{

    CommentsManager commentsMgr;

    private EditText editComment;
    private ImageView sendComment;
    private Comment parent;

    private CommentPostData postData;

    /**
     * Both values are read back in onCreateDialog under the same keys.
     */
    public static CommentReplyDialog newInstance(long parentId, CommentPostData commentPostData) {
        Bundle bundle = new Bundle();

        bundle.putLong("bundle_comment_id", parentId);
        bundle.putParcelable("bundle_comment_postdata", commentPostData);

        CommentReplyDialog fragment = new CommentReplyDialog();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        commentsMgr = CommentsManager.getInstance(getActivity());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_reply_comment, null);
        // Hides the action and metadata sections so only the parent's text and avatar show above
        // the reply field.
        v.findViewById(R.id.actions).setVisibility(View.GONE);
        v.findViewById(R.id.metadata).setVisibility(View.GONE);

        long parentId = getArguments().getLong("bundle_comment_id");
        postData = getArguments().getParcelable("bundle_comment_postdata");
        // When no comment matches, the builder gets no view or title, so the dialog opens without
        // the parent or the reply field.
        parent = commentsMgr.getComment(postData, parentId);

        if(parent != null) {

            String title = getString(R.string.reply_to, parent.getDisplayName());
            TextView message = (TextView) v.findViewById(R.id.comment);
            ImageView avatar = (ImageView) v.findViewById(R.id.avatar);
            message.setText(parent.getBody());
            // Adds bottom padding of CommonUtilities.getSizeInDp(activity, 8) below the parent's
            // text.
            message.setPadding(0, 0, 0, CommonUtilities.getSizeInDp(getActivity(), 8));
            ImageLoader imgLoader = new ImageLoader(getActivity());
            imgLoader.loadAvatar(avatar, parent);

            builder.setView(v).setTitle(title);

            editComment = (EditText) v.findViewById(R.id.enter_comment);
            sendComment = (ImageView) v.findViewById(R.id.send_comment);

            // Send starts disabled and is re-evaluated after every edit: typing "a" enables it,
            // and deleting it disables it again.
            sendComment.setEnabled(false);
            editComment.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    sendComment.setEnabled(s.length() > 0);
                }
            });
            editComment.setHint(R.string.enter_reply);

            ImageView enterAvatar = (ImageView) v.findViewById(R.id.enter_comment_avatar);
            imgLoader.loadUserAvatar(enterAvatar);

            sendComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String comment = editComment.getText().toString();

                    // An invalid comment leaves the dialog open with its text. A valid one has the
                    // parent and text written into postData before reply is called, and then the
                    // dialog closes.
                    if (commentsMgr.isValidComment(comment, postData.id)) {
                        postData.parent = parent;
                        postData.comment = comment;
                        commentsMgr.reply(postData);
                        dismiss();
                    }
                }
            });
        }

        return builder.create();
    }
}
