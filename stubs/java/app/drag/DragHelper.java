package app.drag;

import android.view.View;
import android.widget.OverScroller;

/**
 * Stand-in for AndroidX's ViewDragHelper (renamed app.drag.DragHelper; not served here): settles a
 * captured view to a target position with a scroller.
 */
public class DragHelper {
    public View capturedView;
    public final OverScroller scroller;
    public boolean settling;

    public DragHelper(View parent) {
        this.scroller = new OverScroller(parent.getContext());
    }

    /** Starts moving the view to (left, top); true when it has to move. */
    public boolean smoothSlideViewTo(View child, int left, int top) {
        this.capturedView = child;
        int dx = left - child.getLeft();
        int dy = top - child.getTop();
        if (dx == 0 && dy == 0) {
            this.scroller.abortAnimation();
            this.settling = false;
            return false;
        }
        this.scroller.startScroll(child.getLeft(), child.getTop(), dx, dy, 250);
        this.settling = true;
        return true;
    }

    /** One settling step; false once the view has arrived. */
    public boolean continueSettling() {
        if (!this.settling || this.capturedView == null) {
            return false;
        }
        boolean more = this.scroller.computeScrollOffset();
        View view = this.capturedView;
        int dx = this.scroller.getCurrX() - view.getLeft();
        int dy = this.scroller.getCurrY() - view.getTop();
        if (dx != 0) {
            view.offsetLeftAndRight(dx);
        }
        if (dy != 0) {
            view.offsetTopAndBottom(dy);
        }
        if (more && this.scroller.getCurrX() == this.scroller.getFinalX() && this.scroller.getCurrY() == this.scroller.getFinalY()) {
            this.scroller.abortAnimation();
            more = false;
        }
        this.settling = more;
        return more;
    }
}
