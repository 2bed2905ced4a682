package com.google.android.material.carousel;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Stand-in for Material's com.google.android.material.carousel.CarouselLayoutManager (not served
 * here): a horizontal list; refreshKeylineState refreshes the keylines, here a new layout pass.
 */
public class CarouselLayoutManager extends RecyclerView.LayoutManager {
    public int keylineRefreshes;

    @Override
    public int getOrientation() {
        return RecyclerView.HORIZONTAL;
    }

    public final void refreshKeylineState() {
        this.keylineRefreshes++;
        requestLayout();
    }
}
