package com.google.android.material.sidesheet;

import android.view.View;

import java.lang.ref.WeakReference;

import app.drag.DragHelper;
import app.sheet.SettleTask;

/**
 * Stand-in for Material's com.google.android.material.sidesheet.SideSheetBehavior (not served
 * here): a sheet at the right edge of its parent, expanded (3) or hidden (5); h is the state (2
 * while settling), i the drag helper, p the sheet view.
 */
public class SideSheetBehavior {
    public static final int STATE_DRAGGING = 1;
    public static final int STATE_SETTLING = 2;
    public static final int STATE_EXPANDED = 3;
    public static final int STATE_HIDDEN = 5;

    public int h = STATE_HIDDEN;
    public DragHelper i;
    public WeakReference<View> p;
    public final SettleTask settleTask = new SettleTask(this);

    public void attach(View sheet) {
        this.p = new WeakReference<>(sheet);
        this.i = new DragHelper(sheet);
    }

    public int getState() {
        return this.h;
    }

    public void setState(int state) {
        View view = this.p != null ? this.p.get() : null;
        if (view == null) {
            this.h = state;
            return;
        }
        t(view, state, false);
    }

    /** Sets the state and shows or hides the sheet. */
    public final void r(int state) {
        this.h = state;
        View view = this.p != null ? this.p.get() : null;
        if (view != null) {
            view.setVisibility(state == STATE_HIDDEN ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /** Moves the sheet towards state; with a drag helper it settles over several frames. */
    public final void t(View view, int state, boolean released) {
        int parentWidth = view.getParent() instanceof View ? ((View) view.getParent()).getWidth() : view.getRight();
        int left = state == STATE_HIDDEN ? parentWidth : parentWidth - view.getWidth();
        if (state != STATE_HIDDEN) {
            view.setVisibility(View.VISIBLE);
        }
        if (this.i != null && this.i.smoothSlideViewTo(view, left, view.getTop())) {
            this.h = STATE_SETTLING;
            this.settleTask.schedule(state);
        } else {
            r(state);
        }
    }
}
