package com.google.android.material.carousel;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Stand-in for Material's com.google.android.material.carousel.CarouselLayoutManager (not served
 * here): a horizontal list; j0 refreshes the keylines, here a new layout pass.
 */
public class CarouselLayoutManager extends RecyclerView.LayoutManager {
    public int keylineRefreshes;

    @Override
    public int getOrientation() {
        return RecyclerView.HORIZONTAL;
    }

    public final void j0() {
        this.keylineRefreshes++;
        requestLayout();
    }
}
