package com.google.android.material.sidesheet;

import android.view.View;

import java.lang.ref.WeakReference;

import app.drag.DragHelper;
import app.sheet.SettleTask;

/**
 * Stand-in for Material's com.google.android.material.sidesheet.SideSheetBehavior (not served
 * here): a sheet at the right edge of its parent, expanded (3) or hidden (5), settling (2) in
 * between.
 */
public class SideSheetBehavior {
    public static final int STATE_DRAGGING = 1;
    public static final int STATE_SETTLING = 2;
    public static final int STATE_EXPANDED = 3;
    public static final int STATE_HIDDEN = 5;

    public int state = STATE_HIDDEN;
    public DragHelper viewDragHelper;
    public WeakReference<View> viewRef;
    public final SettleTask settleTask = new SettleTask(this);

    public void attach(View sheet) {
        this.viewRef = new WeakReference<>(sheet);
        this.viewDragHelper = new DragHelper(sheet);
    }

    public int getState() {
        return this.state;
    }

    public void setState(int state) {
        View view = this.viewRef != null ? this.viewRef.get() : null;
        if (view == null) {
            this.state = state;
            return;
        }
        startSettling(view, state, false);
    }

    /** Sets the state and shows or hides the sheet. */
    public final void setStateInternal(int state) {
        this.state = state;
        View view = this.viewRef != null ? this.viewRef.get() : null;
        if (view != null) {
            view.setVisibility(state == STATE_HIDDEN ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /** Moves the sheet towards state; with a drag helper it settles over several frames. */
    public final void startSettling(View view, int state, boolean released) {
        int parentWidth = view.getParent() instanceof View ? ((View) view.getParent()).getWidth() : view.getRight();
        int left = state == STATE_HIDDEN ? parentWidth : parentWidth - view.getWidth();
        if (state != STATE_HIDDEN) {
            view.setVisibility(View.VISIBLE);
        }
        if (this.viewDragHelper != null && this.viewDragHelper.smoothSlideViewTo(view, left, view.getTop())) {
            this.state = STATE_SETTLING;
            this.settleTask.schedule(state);
        } else {
            setStateInternal(state);
        }
    }
}
