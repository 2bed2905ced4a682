/*
 * Builds and maintains the steering-trigger section of the settings screen. Each trigger row gets
 * a spinner of actions from a string array, and its selection mirrors the saved integer
 * "steering_action_<trigger>". When that action is 3, the row also shows a label and icon for the
 * saved package "steering_pkg_<trigger>". Spinner touches and row clicks go to separate listener
 * classes that receive this controller, and choices and cancellations come back through
 * showActionPicker, onAppPickerCancelled and refreshTriggerDisplay. updateAdvancedEnabledState
 * separately greys out or enables the advanced section from ActivationManager's activation flag,
 * using alpha 0.45 and a disabled colour while inactive.
 */
package app.hud.settings;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.velmetra.R;
import cn.velmetra.activity.MainActivity;
import cn.velmetra.managers.ActivationManager;
import cn.velmetra.managers.ConfigManager;
import app.picker.AppContext;
import graphics.DrawableTint;
import app.compat.ColorResolver;
import compat.ResourceHolder;
import app.ui.ActivationReceiver;
import app.ui.AppDialog;
import app.lorbeto.AppLog;

public final class SteeringSettingsController {

    public ActivationReceiver host;
    public final Activity activity;
    public final View root;

    public SteeringSettingsController(MainActivity activity, View root) {
        this.activity = activity;
        this.root = root;
    }

    /**
     * Recolours up to four compound drawables of a text view; null slots are skipped, and any
     * exception is swallowed so the view stays as it was.
     */
    public static void tintCompoundDrawables(TextView textView, int color) {
        try {
            Drawable left = null;
            Drawable top = null;
            Drawable right = null;
            Drawable bottom = null;
            // Prefer relative drawables; fall back to the absolute ones.
            Drawable[] relative = textView.getCompoundDrawablesRelative();
            if (relative != null && relative.length == 4) {
                left = relative[0];
                top = relative[1];
                right = relative[2];
                bottom = relative[3];
            } else {
                Drawable[] drawables = textView.getCompoundDrawables();
                left = drawables[0];
                top = drawables[1];
                right = drawables[2];
                bottom = drawables[3];
            }

            // mutate() gives each drawable its own state, so tinting it does not recolour other
            // views that load the same drawable resource.
            if (left != null) {
                left = left.mutate();
            }
            if (top != null) {
                top = top.mutate();
            }
            if (right != null) {
                right = right.mutate();
            }
            if (bottom != null) {
                bottom = bottom.mutate();
            }

            if (left != null) {
                DrawableTint.setTint(left, color);
            }
            if (top != null) {
                DrawableTint.setTint(top, color);
            }
            if (right != null) {
                DrawableTint.setTint(right, color);
            }
            if (bottom != null) {
                DrawableTint.setTint(bottom, color);
            }

            // The drawables are reinstalled as start, top, end and bottom with their intrinsic
            // bounds, whichever getter supplied them.
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(left, top, right, bottom);
        } catch (Exception ignored) {
            // Best-effort tinting only.
        }
    }

    /**
     * AdapterView subclasses such as the spinners only toggle isEnabled. Other views get a
     * GuardedTouchListener of kind 0, tied to this controller, while disabled, and lose it again
     * when enabled.
     */
    public void setEnabledState(View v, boolean enabled) {
        if (!enabled) {
            if (v instanceof android.widget.AdapterView<?>) {
                // Spinner-like widget: disable the native view entirely.
                v.setEnabled(false);
            } else {
                // Other controls: route touches to a listener instead of disabling the view.
                v.setOnTouchListener(new GuardedTouchListener(0, this));
            }
        } else {
            if (v instanceof android.widget.AdapterView<?>) {
                v.setEnabled(true);
            } else {
                // Clearing the listener is what undoes the disabled state for these views;
                // setEnabled alone would leave the guard installed.
                v.setOnTouchListener(null);
                v.setEnabled(true);
            }
        }
    }

    // -----------------------------
    // Action / app picker helpers
    // -----------------------------
    /** Popup grid for choosing the action of a steering trigger */
    public void showActionPicker(final String[] values, final int trigger, final android.widget.Spinner spinner, final TextView tvName, final ImageView ivIcon) {
        // The spinner's current position decides which grid cell is drawn as selected; a position
        // outside values marks none.
        final int currentPosition = spinner.getSelectedItemPosition();

        android.view.LayoutInflater li = android.view.LayoutInflater.from(activity);
        android.view.View dialogView = li.inflate(R.layout.dialog_picker_internal, null, false);

        float density = activity.getResources().getDisplayMetrics().density;
        // 18 dp in pixels; each grid cell uses half of it as margin on every side, e.g. density 2
        // gives 36 px and 18 px margins.
        int padPx = Math.round(18 * density);

        // dialog width: 30% of the screen, clamped between 520 and 600 px
        android.util.DisplayMetrics dm = new android.util.DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenW = dm.widthPixels;
        int minW = 520;
        int maxW = 600;
        // A 1920 px wide screen gives 576 px, which is inside the range; 1280 px gives 384 and is
        // raised to 520; 2560 px gives 768 and is cut to 600.
        int dialogWidth = Math.min(maxW, Math.max(minW, (int) (screenW * 0.30f)));
        dialogView.setLayoutParams(new android.view.ViewGroup.LayoutParams(dialogWidth, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));

        // A one-slot array lets the cancel and item listeners, created before the dialog exists,
        // reach it once it is stored below; they can only fire after show(), when the slot is
        // filled.
        final AppDialog[] dialogHolder = new AppDialog[1];
        TextView tvCancel = dialogView.findViewById(R.id.tvCancel);

        tvCancel.setOnClickListener(new ClickHandler(3, dialogHolder));

        // Build grid items for each action option
        android.widget.GridLayout grid = dialogView.findViewById(R.id.gridApps);
        for (int i = 0; i < values.length; i++) {
            final int idx = i;
            final String key = values[i];
            final boolean isSelected = (i == currentPosition);

            android.view.View itemView = android.view.LayoutInflater.from(activity).inflate(R.layout.item_app_picker, grid, false);
            ImageView iconView = itemView.findViewById(R.id.ivAppIcon);

            // choose icon per mapping
            int iconRes;
            // Indices 1, 2 and 3 get their own icons; index 0 and every index past 3 share
            // ic_crop.
            if (i == 1) iconRes = R.drawable.ic_traffic_light;
                        else if (i == 2) iconRes = R.drawable.ic_navigation;
                        else if (i == 3) iconRes = R.drawable.ic_apps;
                        else iconRes = R.drawable.ic_crop;
            iconView.setImageResource(iconRes);

            TextView tvAppName = itemView.findViewById(R.id.tvAppName);
            tvAppName.setText(key);

            // selected state visual
            itemView.setSelected(isSelected);
            iconView.setSelected(isSelected);
            tvAppName.setSelected(isSelected);

            // Two columns: index i goes to row i / 2 and column i % 2, so index 3 lands in row 1,
            // column 1. With width 0 and column weight 1, the columns split the grid width evenly.
            android.widget.GridLayout.LayoutParams params = new android.widget.GridLayout.LayoutParams(
                    android.widget.GridLayout.spec(idx / 2),
                    android.widget.GridLayout.spec(idx % 2, 1f));
            params.width = 0;
            // Fixed cell height of 168 dp, converted to pixels.
            params.height = Math.round(168 * density);
            params.setMargins(padPx / 2, padPx / 2, padPx / 2, padPx / 2);
            itemView.setLayoutParams(params);

            // Each cell's listener gets its index, the trigger and the row views, so the selection
            // is handled outside this method.
            itemView.setOnClickListener(new ActionDialogClickListener(this, dialogHolder, idx, trigger, spinner, tvName, ivIcon));

            grid.addView(itemView);
        }

        androidx.fragment.app.DialogBuilder builder = new androidx.fragment.app.DialogBuilder(activity);
        builder.params.contentView = dialogView;
        AppDialog dlg = builder.create();
        // The holder is filled before show(), so clicks in the visible dialog always find the
        // dialog.
        dialogHolder[0] = dlg;
        dlg.show();
        android.view.Window w = dlg.getWindow();
        if (w != null) {
            // transparent window background
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // no decor padding, so the content fills the window edge-to-edge
            w.getDecorView().setPadding(0, 0, 0, 0);
            // The window is sized again after show() to the same width given to the content view.
            w.setLayout(dialogWidth, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Returns null for a null or empty package, the package name itself when the lookup fails, and
     * the installed label otherwise. Callers show the placeholder only on an empty result, so an
     * unknown package still shows its raw name.
     */
    public String getAppLabel(String packageName) {
        if (packageName == null || packageName.isEmpty()) return null;
        try {
            PackageManager pm = activity.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
            CharSequence label = pm.getApplicationLabel(appInfo);
            return label == null ? packageName : label.toString();
        } catch (Exception ignore) {
            return packageName;
        }
    }

    /**
     * Undoes a cancelled app choice: the previous action is written back to
     * "steering_action_<trigger>" and saved, then the spinner and label are restored to match it.
     */
    public void onAppPickerCancelled(int trigger, int previousAction, android.widget.Spinner spinner, TextView tvName, ImageView ivIcon) {
        AppLog.debug("SteeringSettingsController", "app picker cancelled; restoring previous action=" + previousAction + " for trigger=" + trigger);
        AppContext.getInstance(activity);
        ConfigManager.getInstance().setInt("steering_action_" + trigger, previousAction);
        ConfigManager.getInstance().saveProperties();

        // Actions 1 to 3 map to the same spinner position; any other stored value, such as 0 or 7,
        // falls back to position 0.
        int spinnerPosition = 0;
        if (previousAction == 1) {
            spinnerPosition = 1;
        } else if (previousAction == 2) {
            spinnerPosition = 2;
        } else if (previousAction == 3) {
            spinnerPosition = 3;
        }
        // Passing false turns off the selection animation.
        spinner.setSelection(spinnerPosition, false);

        // Only action 3 shows an app label and icon. For other actions both become INVISIBLE,
        // which keeps their space in the row.
        if (previousAction == 3) {
            refreshTriggerDisplay(trigger, tvName, ivIcon);
        } else {
            if (tvName != null) tvName.setVisibility(android.view.View.INVISIBLE);
            if (ivIcon != null) ivIcon.setVisibility(android.view.View.INVISIBLE);
        }
    }

    /** Loads app icon for given package name into the provided ImageView */
    public void loadAppIcon(String packageName, TextView tvName, ImageView ivIcon) {
        // Without an image view nothing happens. An empty package, or any failure in the lookup or
        // layout steps, leaves the icon INVISIBLE.
        if (ivIcon == null) return;
        try {
            if (!TextUtils.isEmpty(packageName)) {
                Drawable appIcon = activity.getPackageManager().getApplicationIcon(packageName);
                ivIcon.setImageDrawable(appIcon);
                // The icon is a square matching the label's text size in pixels, never below 1:
                // 36.6 px text gives 37 px. Without a label it is 24 px.
                int iconSizePx = tvName == null ? 24 : Math.max(1, Math.round(tvName.getTextSize()));
                ViewGroup.LayoutParams lp = ivIcon.getLayoutParams();
                lp.width = iconSizePx;
                lp.height = iconSizePx;
                ivIcon.setLayoutParams(lp);
                ivIcon.setVisibility(android.view.View.VISIBLE);
            } else {
                ivIcon.setVisibility(android.view.View.INVISIBLE);
            }
        } catch (Exception ignore) {
            ivIcon.setVisibility(android.view.View.INVISIBLE);
        }
    }
    // -----------------------------
    // end action/app picker helpers
    // -----------------------------

    public void setupTriggerControls(final int triggerCode, final int triggerColorResId, final int spinnerId, final int tvId, final int ivId) {
        // triggerColorResId is used as the id of the clickable row view. Without a spinner the
        // method returns before anything is wired, including the row click.
        View triggerView = root.findViewById(triggerColorResId);
        android.widget.Spinner spinner = root.findViewById(spinnerId);
        TextView tvName = root.findViewById(tvId);
        ImageView ivIcon = root.findViewById(ivId);

        AppLog.debug("SteeringSettingsController", "setupTriggerControls called trigger=" + triggerCode + " spinnerId=" + spinnerId + " spinnerPresent=" + (spinner != null ? "found" : "null"));

        if (spinner == null) return;

        Context ctx = activity;
        // The same values array goes to the adapter and to both listeners, so spinner positions
        // and picker indices refer to the same entries.
        String[] values = ctx.getResources().getStringArray(R.array.overlay_trigger_actions);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(ctx, R.layout.spinner_item_settings, values);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_settings);
        spinner.setAdapter(adapter);

        // Set current selection from the saved action
        AppContext.getInstance(ctx);
        // A trigger with no saved action reads as 0; values 1 to 3 keep their position, and
        // anything else selects 0.
        int configValue = ConfigManager.getInstance().getInt("steering_action_" + triggerCode, 0);
        int pos = 0;
        if (configValue == 1) {
            pos = 1;
        } else if (configValue == 2) {
            pos = 2;
        } else if (configValue == 3) {
            pos = 3;
        }
        spinner.setSelection(pos, false);
        // Show selected app name + icon
        AppContext.getInstance(ctx);
        // The package is read for every action but is only displayed when the action is 3.
        String currentPackage = ConfigManager.getInstance().getString("steering_pkg_" + triggerCode, "");


        if (tvName != null) {
            if (configValue == 3) {
                String app_label = getAppLabel(currentPackage);
                    tvName.setText(TextUtils.isEmpty(app_label) ? "未设置" : app_label);
                tvName.setVisibility(android.view.View.VISIBLE);
                if (ivIcon != null) {
                    // This mirrors loadAppIcon, but tvName is known to be non-null here, so the
                    // size always comes from the text size.
                    if (!TextUtils.isEmpty(currentPackage)) {
                        try {
                            Drawable appIcon = ctx.getPackageManager().getApplicationIcon(currentPackage);
                            ivIcon.setImageDrawable(appIcon);
                            // match icon size to text size
                            int iconSizePx = Math.max(1, Math.round(tvName.getTextSize()));
                            android.view.ViewGroup.LayoutParams lp = ivIcon.getLayoutParams();
                            lp.width = iconSizePx;
                            lp.height = iconSizePx;
                            ivIcon.setLayoutParams(lp);
                            ivIcon.setVisibility(android.view.View.VISIBLE);
                        } catch (Exception ignore) {
                            ivIcon.setVisibility(android.view.View.INVISIBLE);
                        }
                    } else {
                        ivIcon.setVisibility(android.view.View.INVISIBLE);
                    }
                }
            } else {
                // non-app: hide text and icon
                tvName.setVisibility(android.view.View.INVISIBLE);
                if (ivIcon != null) ivIcon.setVisibility(android.view.View.INVISIBLE);
            }
        }

        // Make spinner clickable and attach its touch handler.
        spinner.setClickable(true);
            // The spinner's touch and the row's click go to listener classes built with the same
            // trigger, values and views.
            spinner.setOnTouchListener(new SpinnerTouchListener(this, triggerCode, values, spinner, tvName, ivIcon));

        // Also make the parent row clickable
        if (triggerView != null) {
            triggerView.setClickable(true);
            triggerView.setFocusable(true);
            triggerView.setOnClickListener(new ActionRowClickListener(this, triggerCode, values, spinner, tvName, ivIcon));
        }
    }

    /**
     * 刷新触发动作显示：读取已保存的包名并更新标签与图标
     */
    public void refreshTriggerDisplay(int triggerCode, TextView tvName, ImageView ivIcon) {
        // Shows the saved package's label, or the placeholder when no package is saved. The icon
        // follows loadAppIcon's rules, so it is hidden for an empty package.
        AppContext.getInstance(activity);
        String packageName = ConfigManager.getInstance()
                .getString("steering_pkg_" + triggerCode, "");
        
        // 获取显示名称
        String displayName = getAppLabel(packageName);

        // 更新名称
        if (tvName != null) {
            tvName.setText(TextUtils.isEmpty(displayName) ? "未设置" : displayName);
            tvName.setVisibility(android.view.View.VISIBLE);
        }

        // 更新图标（非应用为空）
        loadAppIcon(packageName, tvName, ivIcon);
    }

    /** Enable/disable advanced settings depending on activation state */
    public void updateAdvancedEnabledState() {
        // Reads activation once and applies it to several groups looked up in root: the premium
        // hint card, the clear-key button, the donate and thanks pair, the advanced trigger views,
        // the status labels and the footer. Ids missing from root are skipped.
        Context ctx = activity;
        boolean activated = false;
        // Any Throwable, not only exceptions, leaves activated false, so a failed read shows the
        // locked state.
        try {
            activated = ActivationManager.getInstance(ctx).isActivated();
        } catch (Throwable t) {
            // on any failure, remain not-activated so the UI stays disabled
            AppLog.error("SteeringSettingsController", "Failed to read activation state", t);
        }
        AppLog.debug("SteeringSettingsController", "updateAdvancedEnabledState activated=" + activated);

        // Views of the advanced section to enable/disable
        int[] advancedViewIds = new int[]{
                R.id.setting_steering_single_click_action, R.id.setting_steering_long_press_action, R.id.setting_steering_double_click_action, R.id.setting_steering_swipe_down_action, R.id.setting_steering_swipe_up_action,
                R.id.setting_steering_single_click_mode, R.id.setting_steering_long_press_mode, R.id.setting_steering_double_click_mode, R.id.setting_steering_swipe_down_mode, R.id.setting_steering_swipe_up_mode,
                R.id.setting_steering_single_click_intent, R.id.setting_steering_long_press_intent, R.id.setting_steering_double_click_intent, R.id.setting_steering_swipe_down_intent, R.id.setting_steering_swipe_up_intent
        };

        int[] premiumIds = new int[]{ R.id.cardPremiumHint };

        // Extra labels whose text and compound drawables are tinted with the state
        int[] labelIds = new int[]{
                R.id.tv_status_steering_single_click, R.id.tv_status_steering_long_press, R.id.tv_status_steering_double_click, R.id.tv_status_steering_swipe_down, R.id.tv_status_steering_swipe_up
        };

        ConfigManager.getInstance().getBoolean("cluster_media_sync_enabled", false);

        for (int id : premiumIds) {
            View v = root.findViewById(id);
            if (v == null) continue;
            v.setEnabled(activated);
            v.setAlpha(activated ? 1f : 0.45f);
        }

        TextView tvClear = root.findViewById(R.id.tvClearKey);
        if (tvClear != null) {
            tvClear.setEnabled(activated);
            tvClear.setAlpha(activated ? 1f : 0.45f);
            Object lock = ResourceHolder.LOCK;
            if (activated) {
                // Enabled text colour: start from tab_accent, then prefer the theme's
                // textColorPrimary when it resolves. A referenced colour resource is used if there
                // is one, and the raw colour data otherwise. The same rule repeats for advanced
                // views, labels and footer.
                TypedValue themePrimary = new TypedValue();
                int btnColor = ColorResolver.getColor(ctx, R.color.tab_accent);
                if (ctx.getTheme().resolveAttribute(android.R.attr.textColorPrimary, themePrimary, true)) {
                    btnColor = (themePrimary.resourceId != 0) ? ColorResolver.getColor(ctx, themePrimary.resourceId) : themePrimary.data;
                }
                tvClear.setTextColor(btnColor);
            } else {
                tvClear.setTextColor(ColorResolver.getColor(ctx, R.color.feedback_disabled));
            }
        }

        // Donate button is visible when not activated and hidden when activated.
        View donate = root.findViewById(R.id.tvBtnDonate);
        TextView permanentThanks = root.findViewById(R.id.tvPermanentThanks);
        // The donate button is only changed when the thanks view exists; without that view, both
        // keep their layout state.
        if (permanentThanks != null) {
            if (activated) {
                if (donate != null) donate.setVisibility(View.GONE);
                // setTextSize(float) takes scaled pixels, so this is 18 sp.
                permanentThanks.setTextSize(18);
                permanentThanks.setVisibility(View.VISIBLE);
                permanentThanks.setText("已永久激活，感谢您的赞助！");
            } else {
                if (donate != null) donate.setVisibility(View.VISIBLE);
                permanentThanks.setVisibility(View.GONE);
            }
        }

        // Apply enabled state to the advanced areas
        for (int id : advancedViewIds) {
            View v = root.findViewById(id);
            if (v == null) continue;
            boolean viewEnable = activated;
            // isEnabled and alpha are set before setEnabledState, so a disabled non-spinner view
            // ends up both disabled and guarded by the touch listener.
            v.setEnabled(viewEnable);
            v.setAlpha(viewEnable ? 1f : 0.45f);
            setEnabledState(v, viewEnable);

            // Diagnostic log: report view id and resolved enabled state (resolve id -> name if possible)
            try {
                // Resource names are only used for the log; a view without an id logs "no-id", and
                // a failed name lookup falls back to a generic message.
                String name = v.getId() != View.NO_ID ? ctx.getResources().getResourceEntryName(v.getId()) : "no-id";
                AppLog.debug("SteeringSettingsController", "advanced view " + name + " enabled=" + v.isEnabled());
            } catch (Exception e) {
                AppLog.debug("SteeringSettingsController", "advanced view unknown id enabled=" + v.isEnabled());
            }

            // Text views also have their compound drawables tinted, so the icons change colour
            // with the text.
            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                Object lock = ResourceHolder.LOCK;
                int color = ColorResolver.getColor(ctx, R.color.feedback_disabled);
                if (viewEnable) {
                    TypedValue t = new TypedValue();
                    int tc = ColorResolver.getColor(ctx, R.color.tab_accent);
                    if (ctx.getTheme().resolveAttribute(android.R.attr.textColorPrimary, t, true)) {
                        tc = (t.resourceId != 0) ? ColorResolver.getColor(ctx, t.resourceId) : t.data;
                    }
                    tv.setTextColor(tc);
                    tintCompoundDrawables(tv, tc);
                } else {
                    tv.setTextColor(color);
                    tintCompoundDrawables(tv, color);
                }
            }
        }

        // The status labels go through the same enable, guard, log and colour steps as the
        // advanced views.
        for (int id : labelIds) {
            View v = root.findViewById(id);
            if (v == null) continue;
            boolean labelEnable = activated;
            v.setEnabled(labelEnable);
            v.setAlpha(labelEnable ? 1f : 0.45f);
            setEnabledState(v, labelEnable);

            // Diagnostic log for label ids
            try {
                String name = v.getId() != View.NO_ID ? ctx.getResources().getResourceEntryName(v.getId()) : "no-id";
                AppLog.debug("SteeringSettingsController", "label extra " + name + " enabled=" + v.isEnabled());
            } catch (Exception e) {
                AppLog.debug("SteeringSettingsController", "label extra unknown id enabled=" + v.isEnabled());
            }

            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                Object lock = ResourceHolder.LOCK;
                int color = ColorResolver.getColor(ctx, R.color.feedback_disabled);

                if (labelEnable) {
                    TypedValue t2 = new TypedValue();
                    int tc2 = ColorResolver.getColor(ctx, R.color.tab_accent);
                    if (ctx.getTheme().resolveAttribute(android.R.attr.textColorPrimary, t2, true)) {
                        tc2 = (t2.resourceId != 0) ? ColorResolver.getColor(ctx, t2.resourceId) : t2.data;
                    }
                    tv.setTextColor(tc2);
                    tintCompoundDrawables(tv, tc2);
                } else {
                    tv.setTextColor(color);
                    tintCompoundDrawables(tv, color);
                }
            }
        }

        // Footer (instructions)
        TextView tvFooter = root.findViewById(R.id.tvOverlayFooter);
        // The footer only changes enabled state, alpha and colours; it gets no touch guard.
        if (tvFooter != null) {
            tvFooter.setEnabled(activated);
            tvFooter.setAlpha(activated ? 1f : 0.45f);
            Object lock = ResourceHolder.LOCK;
            int color = ColorResolver.getColor(ctx, R.color.feedback_disabled);
            if (activated) {
                TypedValue t3 = new TypedValue();
                int tc3 = ColorResolver.getColor(ctx, R.color.tab_accent);
                if (ctx.getTheme().resolveAttribute(android.R.attr.textColorPrimary, t3, true)) {
                    tc3 = (t3.resourceId != 0) ? ColorResolver.getColor(ctx, t3.resourceId) : t3.data;
                }
                tvFooter.setTextColor(tc3);
                tintCompoundDrawables(tvFooter, tc3);
            } else {
                tvFooter.setTextColor(color);
                tintCompoundDrawables(tvFooter, color);
            }
        }
    }
}
