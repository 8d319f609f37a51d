package com.elnovik;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.MenuItem;
import android.widget.ImageView;

import com.elnovik.fragments.LoginFragment;
import com.elnovik.model.LoginIdentity;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.ImageLoader;

/**
 * Invites the user to create a profile by signing in (LoginFragment). Once an identity is chosen
 * after the sign-in, the screen shows the user's avatar and continues to the profile through
 * LoginFragment.startUserProfileActivity().
 */
public class CreateUserProfileActivity extends ActionBarFragmentActivity {

    private static final String LOGIN_FRAGMENT_TAG = "login";

    private ImageView avatar;
    private ImageLoader imageLoader;
    private LoginFragment loginFragment;
    private CommentsManager commentsManager;

    private CommentsManager.CommentsListener commentsListener = new CommentsManager.BaseCommentListener() {
        @Override
        public void onLoginIdentityChosen(@NonNull LoginIdentity loginIdentity, boolean usingSmartLock) {
            loadAvatar();
            if (loginFragment != null && loginFragment.isAdded()) {
                loginFragment.startUserProfileActivity();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_user_profile);
        setupOnlyBackButton();

        avatar = (ImageView) findViewById(R.id.image_avatar);
        imageLoader = new ImageLoader(this);

        // After recreation the fragment manager restores the panel, so it is added only once.
        loginFragment = (LoginFragment) getSupportFragmentManager().findFragmentByTag(LOGIN_FRAGMENT_TAG);
        if (loginFragment == null) {
            loginFragment = new LoginFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.login_container, loginFragment, LOGIN_FRAGMENT_TAG)
                    .commit();
        }

        commentsManager = CommentsManager.getInstance(this);
        commentsManager.addListener(commentsListener);

        loadAvatar();
    }

    /**
     * Shows the signed-in user's avatar; without a login the placeholder stays.
     */
    public void loadAvatar() {
        imageLoader.loadUserAvatar(avatar);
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
    protected void onDestroy() {
        super.onDestroy();
        commentsManager.removeListener(commentsListener);
    }
}
