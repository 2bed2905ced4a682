package androidx.recyclerview.widget;

import android.content.Context;

/**
 * Stand-in for AndroidX's androidx.recyclerview.widget.GridLayoutManager (not served here): a
 * plain vertical grid; without a span count it has 4 columns.
 */
public class GridLayoutManager extends LinearLayoutManager {
    public int spanCount;

    public GridLayoutManager() {
        this(4);
    }

    public GridLayoutManager(int spanCount) {
        super(VERTICAL);
        this.spanCount = spanCount;
    }

    public GridLayoutManager(Context context, int spanCount) {
        this(spanCount);
    }

    public void setSpanCount(int spanCount) {
        this.spanCount = spanCount;
        if (this.recyclerView != null) {
            this.recyclerView.rebuild();
        }
    }
}
