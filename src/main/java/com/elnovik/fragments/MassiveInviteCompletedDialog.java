/*
 * A dialog shown when an invite campaign ends, giving the user's display name and the number of
 * installs obtained. If the user is signed in anonymously or silently, it also offers three social
 * network buttons that migrate the account. A tap either starts that network's login, with
 * onLoggedIn then calling migrate, or migrates at once if the network already has a session.
 * loginListener is built in onCreateDialog and registered in onActivityCreated, so it depends on
 * that call order. It reports a migration success or offers a retry for error code 6, and both
 * listeners are removed in onDestroy.
 */
package com.elnovik.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.elnovik.R;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SocialManager;
import com.elnovik.social.SocialNetwork;
import com.elnovik.utilities.UIUtils;

public class MassiveInviteCompletedDialog extends DialogFragment implements SocialManager.SocialListener, View.OnClickListener {
	public static final String TAG = MassiveInviteCompletedDialog.class
			.getCanonicalName();

	SocialManager socialManager;
	CommentsManager commentsManager;
	/**
	 * This stays null until onCreateDialog runs, and onActivityCreated registers whatever it holds
	 * at that time.
	 */
	private CommentsManager.BaseCommentListener loginListener;

	/**
	 * onCreateDialog reads the count from the arguments without a null check, so instances must
	 * come from this factory.
	 */
	public static MassiveInviteCompletedDialog newInstance(long installsObtained) {

		MassiveInviteCompletedDialog fragment = new MassiveInviteCompletedDialog();
		Bundle bundle = new Bundle();
		bundle.putLong("installs_obtained", installsObtained);
		fragment.setArguments(bundle);
		return fragment;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		socialManager = SocialManager.getInstance();
		// Registered here and removed in onDestroy, which makes onLoggedIn the second step of a
		// login started in onClick.
		socialManager.addSocialListener(this);
		commentsManager = CommentsManager.getInstance(getContext());
		commentsManager.addListener(loginListener);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		final View v = inflater.inflate(R.layout.dialog_massive_invite_completed, null);

		final TextView headerTop = (TextView) v.findViewById(R.id.header_title);
		final TextView headerBottom = (TextView) v.findViewById(R.id.header_subtitle);
		View migrateContainer = v.findViewById(R.id.migrate_container);
		TextView warningText = (TextView) v.findViewById(R.id.warning_text);
		TextView signInText = (TextView) v.findViewById(R.id.sign_in_text);
		View close = v.findViewById(R.id.close);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		warningText.setText(R.string.massive_invite_migrate_warning);
		signInText.setText(R.string.massive_invite_migrate_sign_in);
		CommentsManager.getInstance(getContext());
		// Migration is offered only to anonymous or silent sessions; any other session hides the
		// section and passes 24 to both header padding helpers.
		if (CommentsManager.isLoggedInAnonymously() || CommentsManager.isLoggedInSilently()) {
			migrateContainer.setVisibility(View.VISIBLE);
			initSocialNetworksUI(v);
		} else {


			//in this case no need to migrate.
			View header = (View) headerBottom.getParent();
			UIUtils.setPaddingTop(header, 24);
			UIUtils.setPaddingBottom(header, 24);
			migrateContainer.setVisibility(View.GONE);
		}

		String displayName = "";
		// The name stays empty unless the user is logged in, and it fills the title placeholder.
		if (CommentsManager.isLoggedIn()) {
			displayName = CommentsManager.getCurrentDisplayName();
		}

		long installsObtained = getArguments().getLong("installs_obtained");
		headerTop.setText(getString(R.string.massive_dialog_completed_title, displayName));
		// The count and the app name fill the subtitle placeholders; for example, 3 installs gives
		// a subtitle built from 3 and the app name.
		headerBottom.setText(getString(R.string.massive_dialog_completed_subtitle, installsObtained, getString(R.string.app_name)));
		builder.setView(v);

		loginListener = new CommentsManager.BaseCommentListener() {
			@Override
			public void onError(int errorCode, final Object... obj) {
				// Only error code 6 is handled, and the retry migrates again only when the first
				// argument is a SocialNetwork.
				if (errorCode == 6) {
					Snackbar.make(v, R.string.unknown_error, Snackbar.LENGTH_LONG).setAction(R.string.retry, new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (obj[0] instanceof SocialNetwork) {
								commentsManager.migrate((SocialNetwork) obj[0]);
							}

						}
					}).show();
				}
			}

			@Override
			public void onMigrate(SocialNetwork migratedNetwork) {
				// A migration can finish after the dialog has gone, and getString needs an
				// attached fragment.
				if (isAdded()) {
					Snackbar.make(v, getString(R.string.migration_succeeded, migratedNetwork.getNetworkName()), Snackbar.LENGTH_LONG).show();
				}
			}
		};

		return builder.create();
	}

	@Override
	public void onDetach() {
		super.onDetach();


	}

	private void initSocialNetworksUI(View v) {
		View loginFacebook = v.findViewById(R.id.login_facebook_container);
		View loginTwitter = v.findViewById(R.id.login_twitter_container);
		View loginGoogle = v.findViewById(R.id.login_google_container);

		loginFacebook.setOnClickListener(this);
		loginTwitter.setOnClickListener(this);
		loginGoogle.setOnClickListener(this);
	}

	@Override
	public void onLoggedIn(SocialNetwork network) {
		// Any network that reports a login while this dialog is listening gets migrated.
		commentsManager.migrate(network);
	}


	@Override
	public void onError(SocialNetwork network) {

	}

	@Override
	public void onLoggedOut(SocialNetwork network) {

	}

	@Override
	public void onClick(View v) {
		// This mirrors the login screen: without a session the network's login is started, and
		// with one the account is migrated right away.
		if (v.getId() == R.id.login_facebook_container) {
			if (!socialManager.isFacebookLoggedIn()) {
				socialManager.getFacebookSocial().login(getActivity());
			} else {
				commentsManager.migrate(socialManager.getFacebookSocial());
			}
		} else if (v.getId() == R.id.login_twitter_container) {
			if (!socialManager.isTwitterLoggedInIn()) {
				socialManager.getTwitterSocial().login(getActivity());
			} else {
				commentsManager.migrate(socialManager.getTwitterSocial());
			}
		} else if (v.getId() == R.id.login_google_container) {
			if (!socialManager.isGoogleLoggedIn()) {
				socialManager.getGoogleSocial().login(getActivity());
			} else {
				commentsManager.migrate(socialManager.getGoogleSocial());
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is passed to all three network objects regardless of the request code.
		socialManager.getFacebookSocial().onActivityResult(requestCode, resultCode, data);
		socialManager.getTwitterSocial().onActivityResult(requestCode, resultCode, data);
		socialManager.getGoogleSocial().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// This undoes the registrations made in onActivityCreated.
		socialManager.removeSocialListener(this);
		commentsManager.removeListener(loginListener);
	}
}
