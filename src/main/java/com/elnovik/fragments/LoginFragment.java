/*
 * A login screen for comments that requires terms acceptance before signing in through one of
 * three social networks. A tap first checks the terms gate. If the chosen network has no session
 * yet, the network's login is started and the result comes back through onLoggedIn; otherwise
 * CommentsManager.login runs at once. The progress bar is shown while a comments login is pending,
 * and commentsListener reacts to the result or maps error codes to dialogs and messages. The
 * listeners registered in onCreate and any pending handler work are cleared in onDestroy.
 */
package com.elnovik.fragments;

import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elnovik.CreateUserProfileActivity;
import com.elnovik.R;
import com.elnovik.model.LoginIdentity;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SocialManager;
import com.elnovik.social.SocialNetwork;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.SharedPreference;

import java.util.ArrayList;

public class LoginFragment extends Fragment implements View.OnClickListener, SocialManager.SocialListener, CommentTOSDialog.TOSDialogListener {
	private ProgressBar progressBar;

	private TextView descriptionText;
	private CheckBox TOSCheckBox;
	private TextView TOSText;

	private View loginFacebook;
	private View loginTwitter;
	private View loginGoogle;

	private Handler handler;
	private CommentsManager mCommentManager;
	private SocialManager mSocialManager;


	/**
	 * Receives comments login results and errors from CommentsManager for as long as the fragment
	 * exists.
	 */
	private CommentsManager.CommentsListener commentsListener = new CommentsManager.BaseCommentListener() {
		@Override
		public void onLogin(boolean isSilentLogin, boolean isUserLogin, ArrayList<LoginIdentity> loginIdentities) {
			// Only a login the user started shows the "logged in" snackbar; a silent login only
			// hides the progress bar.
			if (isUserLogin) {
				Snackbar.make(loginFacebook, R.string.logged_in, Snackbar.LENGTH_LONG).show();
			}

			progressBar.setVisibility(View.GONE);
			if (getActivity() instanceof CreateUserProfileActivity) {
				((CreateUserProfileActivity) getActivity()).loadAvatar();
			}

			// The identity chooser appears only for a user-started login that returned at least
			// one identity.
			if (isUserLogin && loginIdentities != null && !loginIdentities.isEmpty()) {
				ChooseIdentityDialog.newInstance(loginIdentities).show(getActivity().getSupportFragmentManager(), "choose_identity");
			}
		}


		@Override
		public void onError(int errorCode, Object... obj) {
			// Error codes map as follows: 0 opens the login dialog, 1 opens the terms dialog, 2
			// shows a ban message, 4 shows a toast about frequent logins and 5 shows a retry-later
			// snackbar. Any other code does nothing, and only code 5 hides the progress bar here.
			if (errorCode == 1) {
				CommentTOSDialog dialog = new CommentTOSDialog();
				dialog.show(getFragmentManager(), "tos");
			} else if (errorCode == 0) {
				CommentLoginDialog dialog = new CommentLoginDialog();
				dialog.show(getFragmentManager(), "CommentLogin");
			} else if (errorCode == 2) {
				// The ban duration must come first in obj as a Long; any other first argument
				// shows no message.
				if (obj[0] != null && obj[0] instanceof Long) {
					Long val = (Long) obj[0];
					String time = DateTimeUtil.getBanTime(val);
					Snackbar.make(descriptionText, getString(R.string.banned, time), Snackbar.LENGTH_LONG).show();
				}

			} else if (errorCode == 4) {
				Toast.makeText(getActivity(), R.string.frequent_login_error, Toast.LENGTH_LONG).show();
			} else if (errorCode == 5) {
				Snackbar.make(descriptionText, R.string.error_try_again_later, Snackbar.LENGTH_LONG).show();
				if (progressBar != null) {
					progressBar.setVisibility(View.GONE);
				}
			}
		}

	};


	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both listeners are added here and removed in onDestroy, so callbacks can arrive before
		// onCreateView has created the views.
		mCommentManager = CommentsManager.getInstance(getActivity());
		mCommentManager.addListener(commentsListener);
		mSocialManager = SocialManager.getInstance();
		mSocialManager.addSocialListener(this);

		// Created on the thread that runs onCreate, so the delayed runnable in
		// startUserProfileActivity runs on that thread's looper.
		handler = new Handler();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_login, container, false);
		progressBar = (ProgressBar) v.findViewById(R.id.progress);
		progressBar.setVisibility(View.GONE);
		descriptionText = (TextView) v.findViewById(R.id.desc);

		TOSCheckBox = (CheckBox) v.findViewById(R.id.checkbox);
		TOSCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Each toggle is written straight to the "comments_tos" preference.
				SharedPreference.writeBoolean("comments_tos", isChecked);
			}
		});


		TOSText = (TextView) v.findViewById(R.id.tos_text);
		// The flag is OR-ed into the existing paint flags, so the other flags stay set.
		TOSText.setPaintFlags(TOSText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		TOSText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommentTOSDialog dialog = new CommentTOSDialog();
				dialog.setTargetFragment(LoginFragment.this, 0);
				dialog.show(getActivity().getSupportFragmentManager(), "tos");
			}
		});

		loginFacebook = v.findViewById(R.id.login_facebook_container);
		loginTwitter = v.findViewById(R.id.login_twitter_container);
		loginGoogle = v.findViewById(R.id.login_google_container);

		loginFacebook.setOnClickListener(this);
		loginTwitter.setOnClickListener(this);
		loginGoogle.setOnClickListener(this);

		descriptionText.setText(getString(R.string.login_fragment_desc));

		return v;
	}

	@Override
	public void onClick(View v) {
		// The gate passes if either the box is checked or the terms were accepted earlier; for
		// example, an unchecked box with prior acceptance still proceeds.
		if (!TOSCheckBox.isChecked() && !CommentsManager.isTOSAccepted()) {
			Snackbar.make(TOSCheckBox, R.string.please_agree_tos, Snackbar.LENGTH_LONG).show();
		} else {
			if (v.getId() == R.id.login_facebook_container) {
				// This is a two-step path: without a network session, that network's login starts
				// and onLoggedIn later starts the comments login; with a session, the comments
				// login starts now and the progress bar is shown.
				if (!mSocialManager.isFacebookLoggedIn()) {
					mSocialManager.getFacebookSocial().login(getActivity());
				} else {
					mCommentManager.login(mSocialManager.getFacebookSocial());
					progressBar.setVisibility(View.VISIBLE);
				}
			} else if (v.getId() == R.id.login_twitter_container) {
				if (!mSocialManager.isTwitterLoggedInIn()) {
					mSocialManager.getTwitterSocial().login(getActivity());
				} else {
					mCommentManager.login(mSocialManager.getTwitterSocial());
					progressBar.setVisibility(View.VISIBLE);
				}
			} else if (v.getId() == R.id.login_google_container) {
				if (!mSocialManager.isGoogleLoggedIn()) {
					mSocialManager.getGoogleSocial().login(getActivity());
				} else {
					mCommentManager.login(mSocialManager.getGoogleSocial());
					progressBar.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public void onLoggedIn(SocialNetwork network) {
		// Called by SocialManager for any network, which completes the first step of the login
		// path in onClick.
		mCommentManager.login(network);
		progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onError(SocialNetwork network) {
		// The snackbar is anchored on the Facebook view whichever network failed.
		Snackbar.make(loginFacebook, R.string.unknown_error, Snackbar.LENGTH_LONG).show();
	}


	@Override
	public void onLoggedOut(SocialNetwork network) {

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		mSocialManager.removeSocialListener(this);
		mCommentManager.removeListener(commentsListener);
		// Dropping all pending messages keeps the 500 ms runnable from running after destroy, when
		// getActivity would return null.
		handler.removeCallbacksAndMessages(null);
	}

	public void startUserProfileActivity() {
		// After a 500 ms delay, the current activity is finished with the slide animation set and
		// the user profile screen is started.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				getActivity().overridePendingTransition(R.anim.slide_in_from_right_animation, R.anim.slide_out_to_right_animation);
				getActivity().finish();
				startActivity(CommonUtilities.generateUserProfileIntent(getActivity()));

			}
		}, 500);
	}

	@Override
	public void onDismissed() {
		// Called back after the terms dialog closes, and resets the checkbox to the stored
		// acceptance state.
		TOSCheckBox.setChecked(CommentsManager.isTOSAccepted());
	}
}
