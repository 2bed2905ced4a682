/*
 * Binds a caller-owned list of app entries to RecyclerView rows, each built from the layout
 * resource chosen at construction. Binding fills the label, using the package name when the label
 * is missing. A missing icon is loaded from the package manager and stored back on the entry, so
 * later binds reuse it. Clicks and long clicks are forwarded to the listeners with the bound
 * entry, and the long-click position is looked up again when the press happens.
 */
package cn.velmetra.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.velmetra.R;
import cn.velmetra.managers.AppLaunchManager;

import java.util.List;

/**
 * Shows apps as icon plus label. The list is shared with the caller, which edits it and then
 * calls notifyDataSetChanged. Without a layout argument the floating-ball grid item is used.
 */
public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.ViewHolder> {

    public interface OnAppClickListener {
        void onAppClick(AppLaunchManager.AppInfo appInfo);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(View view, AppLaunchManager.AppInfo info, int position);
    }

    public final Context context;
    public final List<AppLaunchManager.AppInfo> apps;
    public final OnAppClickListener clickListener;
    public final OnItemLongClickListener longClickListener;
    /**
     * Inflated for every row; the layout may lack either view id, in which case that holder field
     * is null and binding skips it.
     */
    public final int layoutRes;

    public AppListAdapter(Context context, List<AppLaunchManager.AppInfo> apps, OnAppClickListener clickListener,
                          OnItemLongClickListener longClickListener) {
        this(context, apps, clickListener, longClickListener, R.layout.item_floating_app);
    }

    public AppListAdapter(Context context, List<AppLaunchManager.AppInfo> apps, OnAppClickListener clickListener,
                          OnItemLongClickListener longClickListener, int layoutRes) {
        this.context = context;
        this.apps = apps;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.layoutRes = layoutRes;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView icon;
        public final TextView name;

        public ViewHolder(View itemView) {
            super(itemView);
            // findViewById returns null when the layout has no such id; onBindViewHolder checks
            // both fields before using them.
            icon = itemView.findViewById(R.id.iv_app_icon);
            name = itemView.findViewById(R.id.tv_app_name);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed
        // only so the row's layout params are resolved against it.
        View view = LayoutInflater.from(context).inflate(layoutRes, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AppLaunchManager.AppInfo info = apps.get(position);
        if (holder.name != null) {
            // A null or empty label shows the package name instead.
            holder.name.setText(info.label == null || info.label.isEmpty() ? info.packageName : info.label);
        }
        if (holder.icon != null) {
            if (info.icon == null) {
                // The icon is fetched once and cached on the shared AppInfo. A lookup failure is
                // swallowed and the default icon shown, and because icon stays null the lookup is
                // tried again on the next bind.
                try {
                    info.icon = context.getPackageManager().getApplicationIcon(info.packageName);
                } catch (Exception ignored) {
                }
            }
            if (info.icon != null) {
                holder.icon.setImageDrawable(info.icon);
            } else {
                holder.icon.setImageResource(android.R.drawable.sym_def_app_icon);
            }
        }
        // The listener is replaced on every bind, so a recycled row never fires for its previous
        // entry; a null click listener makes the click do nothing.
        holder.itemView.setOnClickListener(v -> {
            if (clickListener != null) clickListener.onAppClick(info);
        });
        if (longClickListener != null) {
            holder.itemView.setOnLongClickListener(v -> {
                // indexOf finds the entry's position at press time, not the bind-time position,
                // which may be stale after the list changed. It gives -1 if the entry has been
                // removed, and the first equal entry if the list holds duplicates.
                longClickListener.onItemLongClick(v, info, apps.indexOf(info));
                // Returning true consumes the long press.
                return true;
            });
        } else {
            // Cleared so a recycled row keeps no long-click handler from an earlier binding.
            holder.itemView.setOnLongClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows, so onBindViewHolder is never asked to read it.
        return apps == null ? 0 : apps.size();
    }
}
