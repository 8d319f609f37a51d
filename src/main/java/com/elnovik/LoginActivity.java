/*
 * Runs one screen in one of two modes, chosen from the "login_activity_action_type" extra: linking
 * the current anonymous identity to a social account, or signing in. A LoginDelegate picked once
 * in onCreate supplies every mode-specific text and decides what each callback does. A tap on a
 * network container goes straight to CommentsManager when that network is already logged in.
 * Otherwise it starts the network's own login, whose success returns through onLoggedIn and only
 * then reaches CommentsManager. CommentsManager and SmartLockHelper results come back through
 * listeners that are registered in onCreate and removed in onDestroy, and they end the activity
 * through doFinish or finish.
 */
package com.elnovik;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elnovik.fragments.ChooseIdentityDialog;
import com.elnovik.fragments.CommentTOSDialog;
import com.elnovik.model.LoginIdentity;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SmartLockHelper;
import com.elnovik.social.SocialManager;
import com.elnovik.social.SocialNetwork;
import com.elnovik.utilities.SharedPreference;

import java.util.ArrayList;

/**
 * Signs the user in, or links the anonymous identity, through a social network.
 */
public class LoginActivity extends AppCompatActivity implements SocialManager.SocialListener, CommentTOSDialog.TOSDialogListener {

    /**
     * Values of the "login_activity_action_type" extra; getDelegate treats any value other than
     * ACTION_LINK, including an unknown one, as sign-in mode.
     */
    public static final int ACTION_LINK = 1;
    public static final int ACTION_SIGNUP = 2;

    /**
     * Mode strategy set once in onCreate before any view text is filled; every listener below
     * forwards to it.
     */
    LoginDelegate delegate;

    Toolbar mToolbar;
    SocialManager socialManager;
    ProgressBar progressBar;
    CommentsManager commentsManager;
    private CheckBox TOSCheckBox;
    /**
     * Registered on the static SmartLockHelper in onCreate and removed in onDestroy.
     */
    private SmartLockHelper.SmartLockListener smartLockListener = new SmartLockHelper.SmartLockListener() {
        @Override
        public void onStateChanged(int action, int state) {
            // Only action 1 is handled. State 11 shows the save error toast and, because 11 is
            // also not 12, still finishes; every state other than 12 ends the activity with
            // RESULT_OK, while 12 leaves it open.
            if (action == 1) {
                if (state == 11) {
                    Toast.makeText(LoginActivity.this, R.string.error_save_smartlock, Toast.LENGTH_LONG).show();
                }
                if (state != 12){
                    doFinish();
                }
            }
        }
    };


    /**
     * Routes CommentsManager results to the current delegate; errors are handled here for both
     * modes by hiding the spinner and showing a retry message.
     */
    CommentsManager.CommentsListener commentsListener = new CommentsManager.BaseCommentListener() {
        @Override
        public void onError(int errorType, Object... args) {
            super.onError(errorType, args);
            Snackbar.make(TOSCheckBox, R.string.error_try_again_later, Snackbar.LENGTH_LONG).show();
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onLogin(boolean silentLogin, boolean isUserLogin, ArrayList<LoginIdentity> validIdentities) {
            delegate.onLogin(silentLogin, isUserLogin, validIdentities);
        }

        @Override
        public void onIdentityLinked(String identityType, String identityName) {
            delegate.onIdentityLinked(identityType, identityName);
        }

        @Override
        public void onLoginIdentityChosen(@NonNull LoginIdentity loginIdentity, boolean isSmartLockEnabled) {
            // Only defers to the base listener; this activity does not act on the chosen identity
            // itself.
            super.onLoginIdentityChosen(loginIdentity, isSmartLockEnabled);
        }
    };

    /**
     * Shared success exit, used when an identity is linked and when SmartLock reports a finishing
     * state; hides the spinner and returns RESULT_OK to the caller.
     */
    public void  doFinish(){
        progressBar.setVisibility(View.GONE);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_link_account);
        // Precondition: the launch intent carries an extras bundle; without the action key the
        // mode defaults to ACTION_LINK.
        final int actionType = getIntent().getExtras().getInt("login_activity_action_type", ACTION_LINK);
        // The delegate exists before any listener is registered, so the first callback already
        // finds it set.
        delegate = getDelegate(actionType);
        commentsManager = CommentsManager.getInstance(LoginActivity.this);
        commentsManager.addListener(commentsListener);
        SmartLockHelper.addListener(smartLockListener);

        socialManager = SocialManager.getInstance();
        socialManager.addSocialListener(this);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        // getToolbar caches the toolbar view; the getSupportActionBar calls below assume the
        // layout provided one.
        mToolbar = getToolbar();
        setSupportActionBar(mToolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TOSCheckBox = (CheckBox) findViewById(R.id.checkbox);
        // Every toggle is persisted immediately under "comments_tos", including a setChecked call
        // from onDismissed that changes the state.
        TOSCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreference.writeBoolean("comments_tos", b);
            }
        });
        // The terms block only matters for sign-in before acceptance; link mode and users who
        // already accepted never see it, and SignInDelegate then relies on isTOSAccepted instead
        // of the checkbox.
        if (actionType == ACTION_LINK || CommentsManager.isTOSAccepted()) {
            findViewById(R.id.tos_container).setVisibility(View.GONE);
        }
        TextView TOSText = (TextView) findViewById(R.id.tos_text);
        TOSText.setPaintFlags(TOSText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        TOSText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommentTOSDialog dialog = new CommentTOSDialog();
                dialog.show(getSupportFragmentManager(), "tos");
            }
        });

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(delegate.getTitle());
        TextView desc = (TextView) findViewById(R.id.desc);
        desc.setText(delegate.getDescription());
        TextView subtitle = (TextView) findViewById(R.id.subtitle);
        subtitle.setText(delegate.getSubtitle());
        ViewGroup facebookContainer = (ViewGroup) findViewById(R.id.facebook_container);
        ViewGroup twitterContainer = (ViewGroup) findViewById(R.id.twitter_container);
        ViewGroup googleContainer = (ViewGroup) findViewById(R.id.google_container);
        // Each container carries its SocialNetwork as a tag, which lets the single click listener
        // below serve all three buttons.
        facebookContainer.setTag(socialManager.getFacebookSocial());
        twitterContainer.setTag(socialManager.getTwitterSocial());
        googleContainer.setTag(socialManager.getGoogleSocial());
        TextView linkFacebook = (TextView) findViewById(R.id.link_facebook);
        TextView linkTwitter = (TextView) findViewById(R.id.link_twitter);
        TextView linkGoogle = (TextView) findViewById(R.id.link_gplus);
        linkFacebook.setText(delegate.getActionStringForNetwork(socialManager.getFacebookSocial()));
        linkTwitter.setText(delegate.getActionStringForNetwork(socialManager.getTwitterSocial()));
        linkGoogle.setText(delegate.getActionStringForNetwork(socialManager.getGoogleSocial()));
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SocialNetwork socialNetwork = (SocialNetwork) view.getTag();
                delegate.onSocialNetworkClick(socialNetwork);
            }
        };
        facebookContainer.setOnClickListener(clickListener);
        twitterContainer.setOnClickListener(clickListener);
        googleContainer.setOnClickListener(clickListener);
    }


    private LoginDelegate getDelegate(int actionType) {
        return actionType == ACTION_LINK ? new LinkDelegate() : new SignInDelegate();
    }

    /**
     * Lazily looks up the toolbar and installs it as the action bar on the first call; returns
     * null if the layout has none.
     */
    protected Toolbar getToolbar() {
        if (mToolbar == null) {
            mToolbar = (Toolbar) findViewById(R.id.toolbar);
            if (mToolbar != null) {
                setSupportActionBar(mToolbar);
            }
        }
        return mToolbar;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean b = false;
        // The up arrow behaves exactly like back, so no result is set on this path.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            b = true;
        } else {
            b = super.onOptionsItemSelected(item);
        }
        return b;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded unfiltered with this activity, leaving request-code matching
        // to SocialManager.
        SocialManager.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onLoggedIn(SocialNetwork manager) {
        // A completed social login is the second half of a network tap: link mode links the
        // identity, sign-in mode logs into comments.
        delegate.onSocialLogin(manager);
    }

    @Override
    public void onError(SocialNetwork manager) {
        // A failed social login shows the retry message anchored to the checkbox view and hides
        // the spinner; the screen stays open for another try.
        Snackbar.make(TOSCheckBox, R.string.error_try_again_later, Snackbar.LENGTH_LONG).show();
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onLoggedOut(SocialNetwork manager) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes exactly the three listeners added in onCreate, keeping each registration paired
        // with this activity's lifetime.
        socialManager.removeSocialListener(LoginActivity.this);
        commentsManager.removeListener(commentsListener);
        SmartLockHelper.removeListener(smartLockListener);
    }

    @Override
    public void onDismissed() {
        // Runs when the terms dialog closes; resyncs the checkbox with the stored acceptance,
        // which also rewrites "comments_tos" if the checked state changes.
        TOSCheckBox.setChecked(CommentsManager.isTOSAccepted());
    }


    /**
     * Strategy for the two modes: the screen's texts plus the reactions to taps, social logins and
     * CommentsManager callbacks.
     */
    private abstract static class LoginDelegate {

        public abstract void onLogin(boolean silentLogin, boolean isUserLogin, ArrayList<LoginIdentity> validIdentities);


        public abstract void onSocialLogin(SocialNetwork manager);

        public abstract void onSocialNetworkClick(SocialNetwork socialNetwork);

        public abstract String getTitle();
        public abstract String getDescription();
        public abstract String getSubtitle();

        public abstract String getActionStringForNetwork(SocialNetwork facebookSocial);

        public abstract void onIdentityLinked(String identityType, String identityName);
    }

    /**
     * Link mode attaches a social account to the anonymous identity and finishes with RESULT_OK
     * once CommentsManager reports the link; login callbacks are ignored.
     */
    private class LinkDelegate extends LoginDelegate {

        @Override
        public void onLogin(boolean silentLogin, boolean isUserLogin, ArrayList<LoginIdentity> validIdentities) {

        }

        @Override
        public void onSocialLogin(SocialNetwork manager) {
            progressBar.setVisibility(View.VISIBLE);

            commentsManager.linkAnonymousIdentity(manager);
        }

        @Override
        public void onSocialNetworkClick(SocialNetwork socialNetwork) {
            // A network that is already signed in is linked at once; otherwise its login runs
            // first, and onSocialLogin does the linking after it succeeds.
            if (socialNetwork.isLoggedIn()) {
                progressBar.setVisibility(View.VISIBLE);
                commentsManager.linkAnonymousIdentity(socialNetwork);
            } else {
                socialNetwork.login(LoginActivity.this);
            }
        }

        @Override
        public String getTitle() {
            // The title is formatted with the current display name from CommentsManager.
            return getString(R.string.account_link_title, CommentsManager.getCurrentDisplayName());
        }

        @Override
        public String getDescription() {
            return getString(R.string.account_link_desc);
        }

        @Override
        public String getSubtitle() {
            return getString(R.string.account_link_subtitle);
        }

        @Override
        public String getActionStringForNetwork(SocialNetwork socialNetwork) {
            // The formatted label is uppercased using the default locale.
            return getString(R.string.link_with, socialNetwork.getNetworkName()).toUpperCase();
        }

        @Override
        public void onIdentityLinked(String identityType, String identityName) {
            doFinish();
        }


    }
    /**
     * Sign-in mode requires terms acceptance, logs into comments with the social account, then
     * either offers an identity choice or closes.
     */
    private class SignInDelegate extends LoginDelegate {

        @Override
        public void onLogin(boolean silentLogin, boolean isUserLogin, ArrayList<LoginIdentity> validIdentities) {
            // Trace: isUserLogin true with two valid identities shows the message and opens the
            // chooser while the activity stays open; isUserLogin false, or a null or empty list,
            // finishes without setting a result here.
            if (isUserLogin) {
                Snackbar.make(progressBar, R.string.logged_in, Snackbar.LENGTH_LONG).show();
            }
            progressBar.setVisibility(View.GONE);
            if (isUserLogin && validIdentities != null && !validIdentities.isEmpty()) {
                ChooseIdentityDialog dialog = ChooseIdentityDialog.newInstance(validIdentities);
                dialog.show(getSupportFragmentManager(), "choose_identity");
            } else {
                finish();
            }

        }

        @Override
        public void onSocialLogin(SocialNetwork manager) {
            commentsManager.login(manager);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onSocialNetworkClick(SocialNetwork socialNetwork) {
            // Taps are refused until terms are accepted, either through the checkbox in this
            // session or by an earlier acceptance; the stored flag covers the case where the
            // checkbox is hidden.
            if (!TOSCheckBox.isChecked() && !CommentsManager.isTOSAccepted()) {
                Snackbar.make(TOSCheckBox, R.string.please_agree_tos, Snackbar.LENGTH_LONG).show();
                return;
            }
            if (socialNetwork.isLoggedIn()) {
                progressBar.setVisibility(View.VISIBLE);
                commentsManager.login(socialNetwork);
            } else {
                socialNetwork.login(LoginActivity.this);
            }
        }

        @Override
        public String getTitle() {
            return getString(R.string.sign_in_title);
        }

        public String getDescription() {
            return getString(R.string.sign_in_desc);
        }

        @Override
        public String getSubtitle() {
            return getString(R.string.sign_in_subtitle);
        }

        @Override
        public String getActionStringForNetwork(SocialNetwork socialNetwork) {
            // Matches the network name exactly and case-sensitively: "Google" and "Twitter" get
            // their own labels, and any other name gets the Facebook label.
            return "Google".equals(socialNetwork.getNetworkName()) ? getString(R.string.gplus_login) :
                    "Twitter".equals(socialNetwork.getNetworkName()) ? getString(R.string.twitter_login) :
                            getString(R.string.facebook_login);
        }

        @Override
        public void onIdentityLinked(String identityType, String identityName) {

        }


    }
}
