package com.google.android.material.textfield;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Stand-in for Material's com.google.android.material.textfield.TextInputLayout (not served
 * here): a vertical LinearLayout whose children go into the input frame.
 */
public class TextInputLayout extends LinearLayout {
    public final FrameLayout inputFrame;

    public TextInputLayout(Context context) {
        this(context, null);
    }

    public TextInputLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextInputLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        this.inputFrame = new FrameLayout(context);
        super.addView(this.inputFrame, -1, new LinearLayout.LayoutParams(-1, -2));
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (this.inputFrame == null) {
            super.addView(child, index, params);
            return;
        }
        // Every child goes into the frame here; Material's TextInputLayout moves only EditText
        // children there.
        this.inputFrame.addView(child, new FrameLayout.LayoutParams(-1, -2));
        this.inputFrame.requestLayout();
    }
}
