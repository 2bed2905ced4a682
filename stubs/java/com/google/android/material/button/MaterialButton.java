package com.google.android.material.button;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Stand-in for Material's com.google.android.material.button.MaterialButton (not served here): a
 * plain Button whose background is a rounded shape with fill, stroke and ripple, and an optional
 * start icon.
 */
public class MaterialButton extends Button {
    public final GradientDrawable shape = new GradientDrawable();
    public ColorStateList rippleColor;
    public ColorStateList strokeColor;
    public int strokeWidth;
    public int insetTop;
    public int insetBottom;
    public int iconResource;

    public MaterialButton(Context context) {
        this(context, null);
    }

    public MaterialButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public MaterialButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr == 0 ? android.R.attr.buttonStyle : defStyleAttr);
        // This stub reads none of Material's attributes and, when attrs is given, keeps the theme
        // background until a setter runs; Material's button always builds its own background from
        // its attributes.
        if (attrs == null) {
            this.shape.setColor(Color.TRANSPARENT);
            updateBackground();
        }
    }

    public final void updateBackground() {
        if (this.rippleColor != null) {
            setBackground(new RippleDrawable(this.rippleColor, this.shape, null));
        } else {
            setBackground(this.shape);
        }
    }

    @Override
    public void setBackgroundTintList(ColorStateList tint) {
        if (getBackground() == this.shape || getBackground() instanceof RippleDrawable) {
            this.shape.setColor(tint);
        } else {
            super.setBackgroundTintList(tint);
        }
    }

    public void setCornerRadius(int radius) {
        this.shape.setCornerRadius(radius);
        updateBackground();
    }

    public void setStrokeWidth(int width) {
        this.strokeWidth = width;
        this.shape.setStroke(width, this.strokeColor != null ? this.strokeColor : ColorStateList.valueOf(Color.TRANSPARENT));
        updateBackground();
    }

    public void setStrokeColor(ColorStateList color) {
        this.strokeColor = color;
        this.shape.setStroke(this.strokeWidth, color != null ? color : ColorStateList.valueOf(Color.TRANSPARENT));
        updateBackground();
    }

    public void setRippleColor(ColorStateList color) {
        this.rippleColor = color;
        updateBackground();
    }

    /**
     * This stub only stores the inset; Material's MaterialButton also insets its background by it.
     */
    public void setInsetTop(int inset) {
        this.insetTop = inset;
    }

    public void setInsetBottom(int inset) {
        this.insetBottom = inset;
    }

    public void setIconResource(int resId) {
        this.iconResource = resId;
        Drawable icon = resId != 0 ? getContext().getDrawable(resId) : null;
        setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
    }
}
