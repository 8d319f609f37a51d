/*
 * Asks for a new nickname, sends it to CommentsManager, and closes only once the manager reports
 * that the display name changed. OK is enabled only while the text passes isValidNickname. Its
 * click handler is installed in onShow, so tapping OK does not dismiss the dialog by itself. The
 * change runs on a background thread; success dismisses the dialog, while an in-use error keeps it
 * open and shows the message. The manager listener is added in onCreate and removed in onDestroy.
 */
package com.elnovik.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elnovik.R;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.UIUtils;

public class CommentChangeDisplayNameDialog extends DialogFragment {

    /**
     * ChooseIdentityDialog shows this dialog under this tag.
     */
    public static final String TAG = "change_dis";
    private TextView errorView;

    /**
     * Uses the window token of the nickname field, so onCreateDialog must have run first.
     */
    public void hideKeyboard() {
        InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        im.hideSoftInputFromWindow(mNicknameEdit.getWindowToken(), 0);
    }

    CommentsManager commentsMgr;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        commentsMgr = CommentsManager.getInstance(getActivity());
        commentsMgr.addListener(commentsListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        commentsMgr.removeListener(commentsListener);
    }

    private EditText mNicknameEdit;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View v = inflater.inflate(R.layout.dialog_change_display_name, null);
        errorView = (TextView) v.findViewById(R.id.text_error);
        errorView.setVisibility(View.GONE);

        builder.setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.cancel, null);

        mNicknameEdit = (EditText) v.findViewById(R.id.change_nickname);
        mNicknameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Rechecks validity on every edit, so the OK button follows the current text.
                updatePositiveButton();
            }
        });

        builder.setView(v);
        builder.setTitle(R.string.choose_nickname);
        builder.setPositiveButton(R.string.ok, null);
        // Cancel keeps AlertDialog's normal dismiss-on-click and also hides the keyboard.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                hideKeyboard();
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialog) {
                // Setting the button's own click listener after show replaces AlertDialog's
                // auto-dismiss, so OK leaves the dialog open until the manager answers. The button
                // starts disabled while the field is empty.
                Button b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                b.setEnabled(isValidNickname());
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // The text is read on the main thread before the task starts;
                        // changeDisplayName then runs on the thread-pool executor, off the UI
                        // thread.
                        final String name = mNicknameEdit.getText().toString();
                        new AsyncTask<Void, Void, Void>() {

                            @Override
                            protected Void doInBackground(Void... params) {
                                commentsMgr.changeDisplayName(name);
                                return null;
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });
            }
        });
        return dialog;
    }

    /**
     * Looks the button up through getDialog, so it assumes the dialog has been created and shown.
     */
    private void updatePositiveButton() {
        boolean enabled = isValidNickname();
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enabled);
    }

    /**
     * Counts characters without trimming: "ab" is rejected, while "abc" or three spaces are
     * accepted.
     */
    public boolean isValidNickname(){
        return mNicknameEdit.getText().toString().length() > 2;
    }

    private CommentsManager.CommentsListener commentsListener = new CommentsManager.BaseCommentListener() {

        @Override
        public void onDisplayNameChanged(String newDisplayName) {
            // On success the keyboard is hidden before the dialog is dismissed.
            hideKeyboard();
            dismiss();
        }

        @Override
        public void onError(int errorCode, Object... obj) {
            // 7: the requested display name is already in use
            if(errorCode == 7 && obj != null && obj[0] instanceof String) {
                String failedDisplayName = (String) obj[0];
                errorView.setVisibility(View.VISIBLE);
                errorView.setText(getString(R.string.error_nickname_in_use, failedDisplayName));
                UIUtils.nope(errorView).start();
            }
        }
    };
}
