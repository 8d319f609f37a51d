/*
 * Lets the user pick which login identity to comment as, from a list passed in through the
 * fragment arguments. Each listed identity becomes a tappable row. Picking a social identity logs
 * in straight away, while picking an anonymous identity with no display name first opens
 * CommentChangeDisplayNameDialog as a child. The pick is kept in chosenIdentity; when
 * CommentsManager reports a display-name change, the listener reads it, links it to the root
 * social identity and then logs in. That listener is added in onCreate and removed in onDestroy.
 */
package com.elnovik.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnovik.R;
import com.elnovik.model.LoginIdentity;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SmartLockHelper;
import com.elnovik.social.SocialManager;
import com.elnovik.social.SocialNetwork;
import com.elnovik.utilities.ImageLoader;

import java.util.ArrayList;

public class ChooseIdentityDialog extends DialogFragment {
    private ArrayList<LoginIdentity> identities;
    CommentsManager commentsMgr;
    /**
     * Set by a row tap and read later by the listener and onDisplayNameChosen, so it carries the
     * pick across the asynchronous nickname step; it stays null until a row is tapped.
     */
    private LoginIdentity chosenIdentity;

    /**
     * Stores the list under the "identities" key, which onCreate reads back; a null list leaves
     * identities null, so no rows are built.
     */
    public static ChooseIdentityDialog newInstance(ArrayList<LoginIdentity> identities) {
        Bundle bundle = new Bundle();

        bundle.putParcelableArrayList("identities", identities);

        ChooseIdentityDialog fragment = new ChooseIdentityDialog();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        commentsMgr = CommentsManager.getInstance(getActivity());
        // The listener must be registered before the nickname dialog can report a change, and the
        // matching removal is in onDestroy.
        commentsMgr.addListener(commentsListener);
        identities = getArguments().getParcelableArrayList("identities");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.great));

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_choose_identity, null);

        builder.setView(v);
        ViewGroup container = (ViewGroup) v.findViewById(R.id.container);

        ImageLoader imgLoader = new ImageLoader(getContext());
        if (identities != null){
            for (LoginIdentity loginIdentity : identities){

                // Anonymous identities are always listed; a social identity is listed only if
                // SocialManager knows its network by name and that network is logged in, so
                // identities whose network session has ended are hidden.
                if (!loginIdentity.isAnonymous()) {
                    SocialNetwork network = SocialManager.getInstance().getSocialWithNetworkName(loginIdentity.networkName);
                    if (network == null || !network.isLoggedIn()) {
                        continue;
                    }
                }

                ViewGroup row = (ViewGroup) inflater.inflate(R.layout.choose_identity_row, container, false);

                ImageView avatar = (ImageView) row.findViewById(R.id.image_avatar);
                imgLoader.loadUserAvatar(avatar, loginIdentity.networkName, loginIdentity.userName);

                TextView name = (TextView) row.findViewById(R.id.text_identity);
                name.setText(loginIdentity.displayName);

                // An anonymous identity without a name shows the choose-nickname prompt instead of
                // an empty label.
                if(loginIdentity.isAnonymous() && TextUtils.isEmpty(loginIdentity.displayName)) {
                    name.setText(getString(R.string.choose_nickname));
                }

                // The tag carries the identity to the click handler, which reads it back from the
                // tapped view.
                row.setTag(loginIdentity);
                container.addView(row);

                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LoginIdentity identity = (LoginIdentity) v.getTag();

                        // If this is anonymous, we need to change display name first
                        chosenIdentity = identity;
                        // For example, an anonymous identity with a null or empty displayName
                        // takes the nickname path and finishes later in commentsListener; any
                        // other pick logs in at once against the root social identity.
                        if(chosenIdentity.isAnonymous() && TextUtils.isEmpty(chosenIdentity.displayName)) {
                            new CommentChangeDisplayNameDialog().show(getChildFragmentManager(), CommentChangeDisplayNameDialog.TAG);
                        } else {
                            setLoginIdentity(getSocialIdentity());
                        }
                    }
                });
            }
        }

        return builder.create();
    }

    /**
     * Starts a display-name change for the chosen identity only when it is anonymous and a root
     * social identity exists; otherwise does nothing.
     */
    public void onDisplayNameChosen(String displayName) {
        LoginIdentity toIdentity = getSocialIdentity();
        if(toIdentity != null && chosenIdentity.isAnonymous()) {
            commentsMgr.changeDisplayName(displayName, chosenIdentity);
        }
    }

    /**
     * Logs in as chosenIdentity under the root identity's network. If SocialManager knows that
     * network, it saves the network's credential for the chosen identity through SmartLockHelper.
     * It then closes the dialog; with nothing chosen it does nothing.
     */
    private void setLoginIdentity(LoginIdentity rootIdentity) {
        if(chosenIdentity != null) {
            commentsMgr.setLoginIdentity(chosenIdentity, rootIdentity.networkName, false);
            SocialNetwork network = SocialManager.getInstance().getSocialWithNetworkName(rootIdentity.networkName);
            if(network != null) {
                SmartLockHelper.saveCredential(getActivity(), network.getCredential(chosenIdentity));
            }
            dismiss();
        }
    }

    private CommentsManager.CommentsListener commentsListener = new CommentsManager.BaseCommentListener() {
        @Override
        public void onDisplayNameChanged(String displayName) {
            if(chosenIdentity != null) {
                chosenIdentity.displayName = displayName;
                LoginIdentity rootIdentity = getSocialIdentity();
                commentsMgr.linkIdentity(chosenIdentity, rootIdentity);
                setLoginIdentity(rootIdentity);
            }
        }
    };

    @Nullable
    public LoginIdentity getSocialIdentity() {
        LoginIdentity rootIdentity = null;
        for(LoginIdentity identity : identities) {
            if(!identity.isAnonymous() && identity.rootIdentity) {
                rootIdentity = identity;
                break;
            }
        }
        return rootIdentity;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        commentsMgr.removeListener(commentsListener);
    }
}
