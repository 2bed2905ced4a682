/*
 * Keeps a drawable's tint steady during an animation. At the start it replaces the tint list with
 * the single color the list resolves to for the held state set, and at the end it puts the whole
 * list back. Both callbacks read the tint state from the shared holder on every call, and a null
 * tint list leaves the drawable untouched.
 */
package app.drawable;

import android.content.res.ColorStateList;
import android.graphics.drawable.Animatable2;
import android.graphics.drawable.Drawable;

import graphics.DrawableTint;

import drawablestate.DrawableStateHolder;
import drawablestate.TintState;

public final class TintAnimationCallback extends Animatable2.AnimationCallback {

    public final DrawableStateHolder state;

    public TintAnimationCallback(DrawableStateHolder state) {
        this.state = state;
    }

    // Reapplies the full tint list once the animation has finished
    @Override
    public final void onAnimationEnd(Drawable drawable) {
        ColorStateList colorStateList = this.state.tintState.tintList;
        if (colorStateList != null) {
            DrawableTint.setTintList(drawable, colorStateList);
        }
    }

    // Uses a fixed tint color for the current state while animating
    @Override
    public final void onAnimationStart(Drawable drawable) {
        TintState tintState = this.state.tintState;
        ColorStateList tintList = tintState.tintList;
        if (tintList != null) {
            // If no entry in the list matches stateSet, getColorForState returns the list's
            // default color.
            int tintColor = tintList.getColorForState(tintState.stateSet, tintList.getDefaultColor());
            DrawableTint.setTint(drawable, tintColor);
        }
    }
}
