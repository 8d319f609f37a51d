/*
 * Lets the user accept the comment terms, choose Facebook, Twitter or Google, and log in to
 * comments through that network. OK requires the terms box to be checked. A network that is not
 * yet logged in starts its own login, and when SocialManager then reports onLoggedIn, the comments
 * login follows; a network already logged in goes straight to the comments login. A spinner shows
 * while the comments login runs, and the CommentsManager listener dismisses the dialog on login or
 * on error. Both listeners are added in onCreate and removed in onDestroy.
 */
package com.elnovik.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.elnovik.R;
import com.elnovik.model.LoginIdentity;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SocialManager;
import com.elnovik.social.SocialNetwork;
import com.elnovik.utilities.SharedPreference;

import java.util.ArrayList;

public class CommentLoginDialog extends DialogFragment implements SocialManager.SocialListener, CommentTOSDialog.TOSDialogListener {

    SocialManager socialManager;
    CommentsManager commentsManager;
    CheckBox TOSCheckBox;
    RadioGroup radioGroup;
    public static final String TAG = "CommentLogin";
    ProgressBar spinner;

    public static DialogFragment newInstance(int initialState) {
        Bundle bundle = new Bundle();

        bundle.putInt("state", initialState);

        DialogFragment fragment = new CommentLoginDialog();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        commentsManager = CommentsManager.getInstance(getActivity());
        commentsManager.addListener(commentsListener);
        socialManager = SocialManager.getInstance();
        socialManager.addSocialListener(this);
    }

    /**
     * getButton returns the button only after the dialog is shown, which is why this is called
     * from onShow.
     */
    private void setNegativeText(@StringRes int stringId) {
        ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).setText(getString(stringId));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View v = inflater.inflate(R.layout.dialog_comment_choose_network, null);
        String title = getString(R.string.choose_network);

        builder.setView(v).setTitle(title);
        // Null listeners here; the real handlers are set in onShow, so OK can fail the terms check
        // without closing the dialog.
        builder.setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.cancel, null);
        spinner = (ProgressBar) v.findViewById(R.id.progress);

        TOSCheckBox = (CheckBox) v.findViewById(R.id.checkbox);
        TOSCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle is written at once to the "comments_tos" preference, so the answer
                // persists without pressing OK.
                SharedPreference.writeBoolean("comments_tos", isChecked);
            }
        });

        TextView TOSText = (TextView) v.findViewById(R.id.tos_text);
        TOSText.setPaintFlags(TOSText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        TOSText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommentTOSDialog commentTOSDialog = new CommentTOSDialog();
                // The target fragment lets the terms dialog call onDismissed back on this dialog.
                commentTOSDialog.setTargetFragment(CommentLoginDialog.this, 0);
                commentTOSDialog.show(getActivity().getSupportFragmentManager(), "tos");
            }
        });

        radioGroup = (RadioGroup) v.findViewById(R.id.radio_networks);
        // Facebook is preselected, so a network is checked when OK is first pressed.
        radioGroup.check(R.id.radio_facebook);

        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                setNegativeText(R.string.cancel);
                getDialog().setTitle(R.string.choose_network);

                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });

                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without accepted terms, a Snackbar on the checkbox asks the user to
                        // agree and the dialog stays open.
                        if (!TOSCheckBox.isChecked()) {
                            Snackbar.make(TOSCheckBox, R.string.please_agree_tos, Snackbar.LENGTH_LONG).show();
                            return;
                        }

                        int checkedId = radioGroup.getCheckedRadioButtonId();
                        // All three branches work the same way: a network that is not logged in
                        // starts its login with the activity and waits for onLoggedIn; a logged-in
                        // network logs in to comments at once and shows the spinner.
                        if (checkedId == R.id.radio_facebook) {
                            if (!socialManager.isFacebookLoggedIn()) {
                                socialManager.getFacebookSocial().login(getActivity());
                            } else {
                                commentsManager.login(socialManager.getFacebookSocial());
                                showProgress();
                            }
                        } else if (checkedId == R.id.radio_twitter) {
                            if (!socialManager.isTwitterLoggedInIn()) {
                                socialManager.getTwitterSocial().login(getActivity());
                            } else {
                                commentsManager.login(socialManager.getTwitterSocial());
                                showProgress();
                            }
                        } else if (checkedId == R.id.radio_google) {
                            if (!socialManager.isGoogleLoggedIn()) {
                                socialManager.getGoogleSocial().login(getActivity());
                            } else {
                                commentsManager.login(socialManager.getGoogleSocial());
                                showProgress();
                            }
                        }
                    }
                });
            }
        });
        return dialog;
    }

    private void showProgress() {
        spinner.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        socialManager.removeSocialListener(this);
        commentsManager.removeListener(commentsListener);
    }

    private CommentsManager.CommentsListener commentsListener = new CommentsManager.BaseCommentListener() {

        @Override
        public void onLogin(boolean isSilent, boolean isUserLogin, ArrayList<LoginIdentity> logins) {
            // A successful comments login, silent or not, hides the spinner and closes the dialog.
            spinner.setVisibility(View.GONE);
            dismiss();
        }

        @Override
        public void onError(int errorCode, Object... objects) {
            // Any comments error closes the dialog without showing a message here.
            dismiss();
        }
    };

    @Override
    public void onLoggedIn(SocialNetwork socialNetwork) {
        // Runs when SocialManager reports a network login and takes the same step as the
        // already-logged-in branch of OK.
        commentsManager.login(socialNetwork);
        showProgress();
    }

    @Override
    public void onError(SocialNetwork socialNetwork) {
        // A network login failure keeps the dialog open, so the user can retry or choose another
        // network.
        Snackbar.make(CommentLoginDialog.this.radioGroup, R.string.connection_error, Snackbar.LENGTH_LONG).show();
        spinner.setVisibility(View.GONE);
    }

    @Override
    public void onLoggedOut(SocialNetwork socialNetwork) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarded so SocialManager can handle login results that arrive at this fragment.
        super.onActivityResult(requestCode, resultCode, data);
        SocialManager.getInstance().onActivityResult(getActivity(), requestCode, resultCode, data);
    }


    @Override
    public void onDismissed() {
        // Resets the box from CommentsManager.isTOSAccepted() so it matches any choice made in the
        // terms dialog; setChecked calls the change listener, and so rewrites the preference, only
        // when the state changes.
        TOSCheckBox.setChecked(CommentsManager.isTOSAccepted());
    }
}
