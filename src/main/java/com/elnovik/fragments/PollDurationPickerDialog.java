/*
 * Builds a list dialog of fixed poll lengths and hands the tapped one, in milliseconds, to the
 * host activity. Labels are made from LENGTHS in the same order, so the index a click reports
 * picks the matching length straight from the array. Cancel, or a host without the callback, sends
 * nothing back.
 */
package com.elnovik.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.elnovik.R;
import com.elnovik.utilities.DateTimeUtil;

import java.util.concurrent.TimeUnit;

/**
 * Lets the user pick how long a new poll runs. The chosen length in milliseconds goes to the host
 * activity, which must implement OnPollLengthValueSet.
 */
public class PollDurationPickerDialog extends DialogFragment {

    public static final String TAG = PollDurationPickerDialog.class.getCanonicalName();

    /**
     * Every value lies within SoapboxManager.isValidPollLength.
     */
    private static final long[] LENGTHS = {
            TimeUnit.HOURS.toMillis(1),
            TimeUnit.HOURS.toMillis(6),
            TimeUnit.HOURS.toMillis(12),
            TimeUnit.DAYS.toMillis(1),
            TimeUnit.DAYS.toMillis(2),
            TimeUnit.DAYS.toMillis(3),
            TimeUnit.DAYS.toMillis(5),
            TimeUnit.DAYS.toMillis(7)
    };

    public interface OnPollLengthValueSet {
        void onPollLengthSet(long millis);
    }

    public PollDurationPickerDialog() {
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // One label slot per length; reordering LENGTHS reorders the visible rows with it.
        String[] labels = new String[LENGTHS.length];
        for (int i = 0; i < LENGTHS.length; i++) {
            // trim strips any whitespace the formatter leaves around the text.
            labels[i] = DateTimeUtil.formatDuration(LENGTHS[i]).trim();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.poll_length);
        builder.setItems(labels, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The instanceof check keeps a host that lacks the interface from throwing
                // ClassCastException; the pick is then dropped, but the dialog still closes.
                if (getActivity() instanceof OnPollLengthValueSet) {
                    ((OnPollLengthValueSet) getActivity()).onPollLengthSet(LENGTHS[which]);
                }
                dismiss();
            }
        });
        // With a null listener the cancel button only closes the dialog and no length is sent.
        builder.setNegativeButton(R.string.cancel, null);
        return builder.create();
    }
}
