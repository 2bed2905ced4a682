package androidx.recyclerview.widget;

import android.content.Context;

/**
 * Stand-in for AndroidX's androidx.recyclerview.widget.GridLayoutManager (not served here): a
 * plain vertical grid of spanCount columns.
 */
public class GridLayoutManager extends LinearLayoutManager {
    public int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        super(context);
        this.spanCount = spanCount;
    }

    public void setSpanCount(int spanCount) {
        this.spanCount = spanCount;
        if (this.recyclerView != null) {
            this.recyclerView.rebuild();
        }
    }
}
