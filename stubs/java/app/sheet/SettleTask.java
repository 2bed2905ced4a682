package app.sheet;

import android.view.View;

import com.google.android.material.sidesheet.SideSheetBehavior;

/**
 * Stand-in for Material's side-sheet StateSettlingTracker (renamed app.sheet.SettleTask; not
 * served here): posts the settling step (as d_2 kind 23 does) until the sheet is at targetState.
 */
public final class SettleTask {
    public final SideSheetBehavior behavior;
    public int targetState;
    public boolean posted;

    public SettleTask(SideSheetBehavior behavior) {
        this.behavior = behavior;
    }

    public final void schedule(int state) {
        SideSheetBehavior sheet = this.behavior;
        View view = sheet.viewRef != null ? sheet.viewRef.get() : null;
        if (view == null) {
            return;
        }
        this.targetState = state;
        if (!this.posted) {
            view.postOnAnimation(this::step);
            this.posted = true;
        }
    }

    public final void step() {
        this.posted = false;
        SideSheetBehavior sheet = this.behavior;
        if (sheet.viewDragHelper == null || !sheet.viewDragHelper.continueSettling()) {
            if (sheet.state == SideSheetBehavior.STATE_SETTLING) {
                sheet.setStateInternal(this.targetState);
            }
            return;
        }
        schedule(this.targetState);
    }
}
