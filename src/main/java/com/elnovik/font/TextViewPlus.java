package com.elnovik.font;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.elnovik.R;
import com.elnovik.utilities.LogUtils;

import java.util.HashMap;

/**
 * A TextView whose font is read from the assets file named by the customFont attribute, e.g.
 * app:customFont="fonts/Roboto-Regular.ttf". Without the attribute it keeps the default font.
 */
public class TextViewPlus extends TextView {
    private static final String TAG = "TextViewPlus";
    /**
     * Typefaces by asset path, so each font file is loaded once per process.
     */
    private static final HashMap<String, Typeface> typefaces = new HashMap<>();

    public TextViewPlus(Context context) {
        super(context);
    }

    public TextViewPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context, attrs);
    }

    public TextViewPlus(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomFont(context, attrs);
    }

    private void setCustomFont(Context ctx, AttributeSet attrs) {
        TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.TextViewPlus);
        String customFont = a.getString(R.styleable.TextViewPlus_customFont);
        if (customFont != null) {
            setCustomFont(ctx, customFont);
        }
        a.recycle();
    }

    private void setCustomFont(Context ctx, String asset) {
        Typeface tf;
        synchronized (typefaces) {
            tf = typefaces.get(asset);
            if (tf == null) {
                try {
                    tf = Typeface.createFromAsset(ctx.getAssets(), asset);
                    typefaces.put(asset, tf);
                } catch (Exception e) {
                    // A missing font file leaves the default font.
                    LogUtils.LOGE(TAG, "Could not get typeface: " + asset, e);
                    return;
                }
            }
        }
        setTypeface(tf);
    }
}
