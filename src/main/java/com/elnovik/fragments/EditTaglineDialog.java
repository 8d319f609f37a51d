/*
 * A dialog for editing the user's tagline, seeded from the "tagline" argument and saved through
 * UserProfileManager. onCreate gets the manager, and onCreateDialog builds an AlertDialog whose
 * text watcher enables the OK button only for valid input. The OK button's click handler is
 * attached in onShow, so a click starts the save instead of closing the dialog. On success the new
 * text is pushed to a hosting UserProfileActivity, and the dialog closes if it is still attached;
 * on error a snackbar appears and the dialog stays open.
 */
package com.elnovik.fragments;

import android.app.Dialog;
import android.app.Service;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.elnovik.R;
import com.elnovik.UserProfileActivity;
import com.elnovik.social.UserProfileManager;
import com.elnovik.tasks.TaskListener;

public class EditTaglineDialog extends DialogFragment {
	public static final String TAG = "EditTaglineDialog";

	private EditText editTagline;

	UserProfileManager userProfileManager;

	/**
	 * An empty or null tagline leaves the "tagline" key out, so the getString call in onShow
	 * yields null and the field starts blank.
	 */
	public static EditTaglineDialog newInstance(String tagline) {
		Bundle args = new Bundle();
		if (!TextUtils.isEmpty(tagline)) {
			args.putString("tagline", tagline);
		}
		EditTaglineDialog fragment = new EditTaglineDialog();
		fragment.setArguments(args);
		return fragment;
	}


	/**
	 * Needs an attached activity and the field created in onCreateDialog, so it is only valid
	 * while the dialog exists.
	 */
	public void hideKeyboard() {
		InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Service.INPUT_METHOD_SERVICE);
		im.hideSoftInputFromWindow(editTagline.getWindowToken(), 0);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		userProfileManager = UserProfileManager.getInstance(getActivity());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View v = inflater.inflate(R.layout.dialog_change_tagline, null);
		builder.setPositiveButton(R.string.ok, null);
		builder.setNegativeButton(R.string.cancel, null);
		editTagline = (EditText) v.findViewById(R.id.change_tagline);
		// The setText in onShow also fires this watcher, so the button state matches the seeded
		// text as soon as the dialog appears; with an empty seed, OK starts out disabled.
		editTagline.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				updatePositiveButton();
			}
		});

		builder.setView(v);
		builder.setTitle(R.string.tagline_hint);
		builder.setPositiveButton(R.string.ok, null);
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				hideKeyboard();
			}
		});

		// The show listener runs each time the dialog is shown and re-seeds the field from the
		// arguments every time.
		final Dialog dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(final DialogInterface dialog) {

				String tagline = "";
				if (getArguments() != null) {
					tagline = getArguments().getString("tagline");

				}
				editTagline.setText(tagline);

				// getButton returns the button only once the dialog is shown, which is why the
				// listener is attached here; replacing the button's own listener also stops the
				// automatic dismiss on click.
				Button b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {

					public void onClick(View view) {

						// This local is the value that updateTaglineOnActivity sends to the
						// activity, so the activity receives exactly the text that was submitted.
						final String tagline = editTagline.getText().toString();
						((AlertDialog) dialog).setTitle(getString(R.string.please_wait));
						userProfileManager.updateUserTagline(tagline, new TaskListener<String>() {
							@Override
							public void onSuccess(final String result) {
								// Runs before the isAdded check; if the dialog has been detached,
								// getActivity returns null and the call throws, which the catch
								// below swallows.
								updateTaglineOnActivity();
								// A screen turned during the save has detached this dialog: the new one stays
								if (!isAdded()) {
									return;
								}
								hideKeyboard();
								dismiss();
							}

							private void updateTaglineOnActivity() {
								try {
									UserProfileActivity ac = (UserProfileActivity) getActivity();
									ac.updateTagline(tagline);
								} catch (Throwable ignore) {
									// the host activity may not be a UserProfileActivity
								}
							}


							@Override
							public void onError() {
								// The snackbar is anchored on the edit field, and the dialog stays
								// open so the user can press OK again.
								Snackbar.make(editTagline, R.string.connection_error, Snackbar.LENGTH_LONG).show();
							}
						});

					}
				});
			}
		});

		return dialog;
	}

	/**
	 * getDialog must already hold the created AlertDialog; the watcher only fires after onShow, so
	 * that holds.
	 */
	private void updatePositiveButton() {
		boolean enable = isValidTagline();
		((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enable);
	}

	private boolean isValidTagline() {

		String input = editTagline.getText().toString();
		// Checks the length only: "" is rejected, 100 characters pass and 101 fail, while a
		// tagline of only spaces passes.
		return !TextUtils.isEmpty(input) && input.length() <= 100;
	}

}
