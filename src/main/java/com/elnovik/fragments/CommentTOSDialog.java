/*
 * Asks the user to accept the commenting terms and records the answer as a boolean preference. It
 * then notifies whichever of the target fragment or the activity implements TOSDialogListener once
 * the dialog closes.
 */
package com.elnovik.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.elnovik.R;
import com.elnovik.utilities.SharedPreference;

/**
 * Shows the commenting terms. Accepting stores true and declining false in "comments_tos". When it
 * closes, the target fragment, or else the activity, is told through TOSDialogListener.
 */
public class CommentTOSDialog extends DialogFragment {

    public interface TOSDialogListener {
        void onDismissed();
    }

    /**
     * Fragments are recreated through their no-argument constructor, so it must stay public and
     * empty.
     */
    public CommentTOSDialog() {
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.comments_tos_title);
        builder.setMessage(R.string.comments_tos_text);
        // AlertDialog buttons dismiss the dialog after their click handler, so the preference is
        // written before onDismiss notifies the listener.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreference.writeBoolean("comments_tos", true);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreference.writeBoolean("comments_tos", false);
            }
        });
        return builder.create();
    }

    /**
     * Runs for every way of closing, including back or a touch outside, where no button ran and
     * the stored answer keeps its previous value.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The target fragment wins over the activity; if neither implements the interface nobody
        // is told.
        if (getTargetFragment() instanceof TOSDialogListener) {
            ((TOSDialogListener) getTargetFragment()).onDismissed();
        } else if (getActivity() instanceof TOSDialogListener) {
            ((TOSDialogListener) getActivity()).onDismissed();
        }
    }
}
