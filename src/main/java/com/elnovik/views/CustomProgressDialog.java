/*
 * Shows a title-less dialog holding only a centered ImageView on a transparent, full-size
 * RelativeLayout, with a transparent window background and no dimming behind it, so nothing but
 * the image is visible. The window wraps its content and sits centered. All of this setup runs in
 * onCreate.
 */
package com.elnovik.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class CustomProgressDialog extends Dialog {
    private String mType;
    private Activity activity;

    public CustomProgressDialog(Context context, String type, Activity activity) {
        super(context);
        mType = type;
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        try {
            ImageView imageView = new ImageView(getContext());
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            imageView.setLayoutParams(layoutParams);

            RelativeLayout rl = new RelativeLayout(getContext());
            rl.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            rl.addView(imageView);
            rl.setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));

            setContentView(rl);

            getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

            getWindow().setGravity(Gravity.CENTER);

            getWindow().setBackgroundDrawableResource(android.R.color.transparent);

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            // The frame animation starts only if the image's background is an AnimationDrawable.
            if (imageView.getBackground() instanceof AnimationDrawable) {
                AnimationDrawable frameAnimation = (AnimationDrawable) imageView.getBackground();
                frameAnimation.start();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        // With cancelable false, the back key and outside touches do not close the dialog; only
        // code calling dismiss or cancel does.
        setCancelable(false);
    }
}
