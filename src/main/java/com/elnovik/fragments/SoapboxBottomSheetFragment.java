/*
 * Bottom sheet of actions for one soapbox entry passed in through the arguments. setupDialog
 * inflates the sheet, tints its text, dismisses the dialog when the sheet is swiped to hidden, and
 * lets SoapboxManager decide which actions are visible. Block, delete, report and edit presses are
 * forwarded to a listener, taken from the hosting activity or otherwise the parent fragment, and
 * then the sheet dismisses. The other callbacks do nothing. onCreateDialog makes the sheet open
 * fully expanded rather than peeking.
 */
package com.elnovik.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.elnovik.R;
import com.elnovik.model.SoapboxEntry;
import com.elnovik.social.SoapboxManager;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.v2.SoapboxActionListener;

public class SoapboxBottomSheetFragment extends BottomSheetDialogFragment {

    public static final String TAG = SoapboxBottomSheetFragment.class.getCanonicalName();

    /**
     * Reaching STATE_HIDDEN by swipe dismisses the dialog fragment itself, not just the sheet
     * view.
     */
    private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss();
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {

        }
    };

    /**
     * The entry is stored as a Parcelable argument so that setupDialog can read it back from the
     * Bundle.
     */
    public static SoapboxBottomSheetFragment newInstance(SoapboxEntry entry) {
        Bundle args = new Bundle();
        args.putParcelable("entry", entry);
        SoapboxBottomSheetFragment soapboxBottomSheetFragment = new SoapboxBottomSheetFragment();
        soapboxBottomSheetFragment.setArguments(args);
        return soapboxBottomSheetFragment;
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        SoapboxEntry entry = getArguments().getParcelable("entry");
        super.setupDialog(dialog, style);
        View v = View.inflate(getContext(), R.layout.soapbox_bottom_sheet, null);
        // The content view must be set first, because v.getParent() is the sheet container
        // BottomSheetDialog wraps it in, and that container's CoordinatorLayout params carry the
        // BottomSheetBehavior.
        dialog.setContentView(v);

        LinearLayout bottomSheetView = (LinearLayout) v.findViewById(R.id.bottom_sheet);

        UIUtils.tintAllTextViews(bottomSheetView,
                ContextCompat.getColor(getContext(), R.color.comment_actions_default));

        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) v.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = params.getBehavior();

        // Only a BottomSheetBehavior receives the callback; with any other behavior, hiding the
        // sheet does not dismiss the dialog.
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(mBottomSheetBehaviorCallback);
        }

        final SoapboxActionListener listener = getListener();
        // With no listener, SoapboxManager is never called, and the sheet keeps the visibilities
        // defined in the layout.
        if (listener != null) {
            // Only the four management actions are forwarded. The entry-display callbacks are
            // empty because the sheet never triggers them.
            SoapboxManager.getInstance(getContext()).updateBottomSheetVisibilities(bottomSheetView, entry, new SoapboxActionListener() {
                @Override
                public void onSoapboxEntryPressed(SoapboxEntry entry) {

                }

                @Override
                public void onPollOptionPressed(SoapboxEntry model, String pollOption) {

                }

                @Override
                public void onSoapboxEntryVotePressed(SoapboxEntry model, boolean up) {

                }

                @Override
                public void onSoapboxEntryActionExpand(SoapboxEntry entry) {

                }

                @Override
                public void onEntryBlockPressed(SoapboxEntry entry) {
                    if (listener != null) {
                        listener.onEntryBlockPressed(entry);
                    }
                    // The sheet is dismissed after forwarding, so the host handles the action
                    // while the fragment is still attached.
                    dismiss();
                }

                @Override
                public void onEntryDeletePressed(SoapboxEntry entry) {
                    if (listener != null) {
                        listener.onEntryDeletePressed(entry);
                    }
                    dismiss();
                }

                @Override
                public void onEntryReportPressed(SoapboxEntry entry) {
                    if (listener != null) {
                        listener.onEntryReportPressed(entry);
                    }
                    dismiss();
                }

                @Override
                public void onCommentsPressed(SoapboxEntry entry) {

                }

                @Override
                public void onEntryEditPressed(SoapboxEntry entry) {
                    if (listener != null) {
                        listener.onEntryEditPressed(entry);
                    }
                    dismiss();
                }
            });
        }
    }

    private SoapboxActionListener getListener() {
        // The activity takes priority, so a parent fragment is used only when the activity does
        // not implement the listener.
        if (getActivity() instanceof SoapboxActionListener) {
            return (SoapboxActionListener) getActivity();
        } else if (getParentFragment() instanceof SoapboxActionListener) {
            return (SoapboxActionListener) getParentFragment();
        }

        return null;
    }

    // expand the bottom sheet fully once the dialog is shown
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog d = (BottomSheetDialog) dialog;
                // design_bottom_sheet is the design library's own container for the sheet, and its
                // behavior controls the expanded state.
                FrameLayout bottomSheet = (FrameLayout) d.findViewById(android.support.design.R.id.design_bottom_sheet);
                BottomSheetBehavior.from(bottomSheet)
                        .setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        return dialog;
    }
}
