package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for AndroidX's androidx.recyclerview.widget.RecyclerView (not served here): a plain
 * working list. Every item gets its own view holder (no recycling); the items sit in a scrolling
 * LinearLayout, in rows of spanCount cells for a GridLayoutManager. Any adapter change rebuilds
 * the list.
 */
public class RecyclerView extends FrameLayout {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;
    public static final int NO_POSITION = -1;

    public Adapter adapter;
    public LayoutManager layoutManager;
    public final List<ViewHolder> holders = new ArrayList<>();
    public ViewGroup scroller;
    public LinearLayout content;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        buildContainer(VERTICAL);
    }

    public final void buildContainer(int orientation) {
        if (this.scroller != null) {
            super.removeView(this.scroller);
        }
        this.content = new LinearLayout(getContext());
        this.content.setOrientation(orientation);
        if (orientation == HORIZONTAL) {
            HorizontalScrollView horizontal = new HorizontalScrollView(getContext());
            horizontal.addView(this.content, new FrameLayout.LayoutParams(-2, -1));
            this.scroller = horizontal;
        } else {
            ScrollView vertical = new ScrollView(getContext());
            vertical.addView(this.content, new FrameLayout.LayoutParams(-1, -2));
            this.scroller = vertical;
        }
        super.addView(this.scroller, -1, new FrameLayout.LayoutParams(-1, -1));
    }

    public void setLayoutManager(LayoutManager manager) {
        this.layoutManager = manager;
        if (manager != null) {
            manager.recyclerView = this;
        }
        buildContainer(manager != null ? manager.getOrientation() : VERTICAL);
        rebuild();
    }

    public LayoutManager getLayoutManager() {
        return this.layoutManager;
    }

    public void setAdapter(Adapter newAdapter) {
        if (this.adapter != null) {
            this.adapter.attached.remove(this);
        }
        this.adapter = newAdapter;
        if (newAdapter != null) {
            newAdapter.attached.add(this);
        }
        rebuild();
    }

    public Adapter getAdapter() {
        return this.adapter;
    }

    /**
     * Does nothing here, unlike AndroidX, where a fixed size lets adapter changes skip a full
     * relayout.
     */
    public void setHasFixedSize(boolean fixed) {
    }

    @SuppressWarnings("unchecked")
    public final void rebuild() {
        this.content.removeAllViews();
        this.holders.clear();
        if (this.adapter == null || this.layoutManager == null) {
            return;
        }
        int count = this.adapter.getItemCount();
        int span = this.layoutManager instanceof GridLayoutManager ? Math.max(1, ((GridLayoutManager) this.layoutManager).spanCount) : 1;
        boolean horizontal = this.layoutManager.getOrientation() == HORIZONTAL;
        LinearLayout row = null;
        for (int position = 0; position < count; position++) {
            ViewHolder holder = this.adapter.createViewHolder(this, this.adapter.getItemViewType(position));
            this.adapter.bindViewHolder(holder, position);
            this.holders.add(holder);
            View item = holder.itemView;
            if (item.getParent() instanceof ViewGroup) {
                ((ViewGroup) item.getParent()).removeView(item);
            }
            if (span > 1) {
                if (position % span == 0) {
                    row = new LinearLayout(getContext());
                    row.setOrientation(horizontal ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
                    this.content.addView(row, horizontal ? new LinearLayout.LayoutParams(-2, -1) : new LinearLayout.LayoutParams(-1, -2));
                }
                LinearLayout.LayoutParams cell = horizontal ? new LinearLayout.LayoutParams(-2, 0, 1.0f) : new LinearLayout.LayoutParams(0, -2, 1.0f);
                row.addView(item, cell);
            } else {
                ViewGroup.LayoutParams params = item.getLayoutParams();
                if (params == null) {
                    params = horizontal ? new LinearLayout.LayoutParams(-2, -1) : new LinearLayout.LayoutParams(-1, -2);
                }
                this.content.addView(item, params);
            }
        }
        // Empty cells keep the last grid row's columns as wide as the others.
        if (row != null && count % span != 0) {
            for (int i = count % span; i < span; i++) {
                row.addView(new View(getContext()), horizontal ? new LinearLayout.LayoutParams(-2, 0, 1.0f) : new LinearLayout.LayoutParams(0, -2, 1.0f));
            }
        }
    }

    public int getChildAdapterPosition(View child) {
        for (ViewHolder holder : this.holders) {
            if (holder.itemView == child) {
                return holder.position;
            }
        }
        return NO_POSITION;
    }

    /**
     * Returns the holder of any bound position, where AndroidX returns null for an item that is
     * not laid out.
     */
    public ViewHolder findViewHolderForAdapterPosition(int position) {
        return position >= 0 && position < this.holders.size() ? this.holders.get(position) : null;
    }

    public ViewHolder findContainingViewHolder(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            for (ViewHolder holder : this.holders) {
                if (holder.itemView == v) {
                    return holder;
                }
            }
        }
        return null;
    }

    public void scrollToPosition(int position) {
        ViewHolder holder = findViewHolderForAdapterPosition(position);
        if (holder != null) {
            View item = holder.itemView;
            this.scroller.post(() -> this.scroller.scrollTo(item.getLeft(), item.getTop()));
        }
    }

    /**
     * Jumps straight to the item as scrollToPosition does; AndroidX animates the scroll.
     */
    public void smoothScrollToPosition(int position) {
        scrollToPosition(position);
    }

    /** Stand-in for RecyclerView.Adapter. */
    public abstract static class Adapter<VH extends ViewHolder> {
        public final List<RecyclerView> attached = new ArrayList<>();
        public boolean hasStableIds;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public long getItemId(int position) {
            return -1L;
        }

        public void setHasStableIds(boolean stable) {
            this.hasStableIds = stable;
        }

        public final VH createViewHolder(ViewGroup parent, int viewType) {
            VH holder = onCreateViewHolder(parent, viewType);
            holder.itemViewType = viewType;
            return holder;
        }

        public final void bindViewHolder(VH holder, int position) {
            holder.position = position;
            holder.itemId = getItemId(position);
            onBindViewHolder(holder, position);
        }

        public final void notifyDataSetChanged() {
            for (RecyclerView view : new ArrayList<>(this.attached)) {
                view.rebuild();
            }
        }

        public final void notifyItemChanged(int position) {
            notifyDataSetChanged();
        }

        /**
         * The payload is ignored: every item is bound again without it, while AndroidX passes
         * payloads on to the adapter's bind call.
         */
        public final void notifyItemChanged(int position, Object payload) {
            notifyDataSetChanged();
        }

        public final void notifyItemRangeChanged(int start, int count) {
            notifyDataSetChanged();
        }

        public final void notifyItemInserted(int position) {
            notifyDataSetChanged();
        }

        public final void notifyItemRangeInserted(int start, int count) {
            notifyDataSetChanged();
        }

        public final void notifyItemRemoved(int position) {
            notifyDataSetChanged();
        }

        public final void notifyItemRangeRemoved(int start, int count) {
            notifyDataSetChanged();
        }

        public final void notifyItemMoved(int from, int to) {
            notifyDataSetChanged();
        }
    }

    /** Stand-in for RecyclerView.ViewHolder. */
    public abstract static class ViewHolder {
        public final View itemView;
        public int position = NO_POSITION;
        public int itemViewType;
        public long itemId = -1L;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        /**
         * All four position getters give the position last bound; in AndroidX they can differ
         * while adapter updates are pending or with nested adapters.
         */
        public final int getAdapterPosition() {
            return this.position;
        }

        public final int getBindingAdapterPosition() {
            return this.position;
        }

        public final int getAbsoluteAdapterPosition() {
            return this.position;
        }

        public final int getLayoutPosition() {
            return this.position;
        }

        public final int getItemViewType() {
            return this.itemViewType;
        }

        public final long getItemId() {
            return this.itemId;
        }
    }

    /** Stand-in for RecyclerView.LayoutManager: only the orientation counts here. */
    public abstract static class LayoutManager {
        public RecyclerView recyclerView;

        public int getOrientation() {
            return VERTICAL;
        }

        public void requestLayout() {
            if (this.recyclerView != null) {
                this.recyclerView.requestLayout();
            }
        }
    }
}
