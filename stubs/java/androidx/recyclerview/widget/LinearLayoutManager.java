package androidx.recyclerview.widget;

import android.content.Context;

/**
 * Stand-in for AndroidX's androidx.recyclerview.widget.LinearLayoutManager (not served here): a
 * plain list in one orientation (0 horizontal, 1 vertical).
 */
public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;
    public int orientation;

    public LinearLayoutManager(Context context) {
        this.orientation = VERTICAL;
    }

    @Override
    public int getOrientation() {
        return this.orientation;
    }
}
