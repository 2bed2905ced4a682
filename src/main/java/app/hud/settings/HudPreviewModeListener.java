/*
 * Reacts to the HUD preview switch by putting the preview HudManager and the floating traffic
 * light controller into or out of preview mode, and by clearing the selected view. Leaving preview
 * stops live updates and rewrites the instant fuel and EV components in the lane container with
 * current values from HudManager. Entering preview starts the preview and then live updates. In
 * both cases the layout is refreshed last.
 */
package app.hud.settings;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import app.lorbeto.AppLog;
import cn.velmetra.R;
import cn.velmetra.managers.FloatingTrafficLightController;
import cn.velmetra.managers.HudManager;
import cn.velmetra.view.HudComponentRenderer;

public final class HudPreviewModeListener implements CompoundButton.OnCheckedChangeListener {
    public final HudController controller;
    /**
     * Manager whose preview flag follows the switch; the values written back on exit are read from
     * HudManager.getInstance instead.
     */
    public final HudManager previewManager;

    public HudPreviewModeListener(HudController controller, HudManager previewManager) {
        this.controller = controller;
        this.previewManager = previewManager;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        HudController s = controller;
        s.getClass();

        AppLog.log("HudSettings", "预览模式切换: " + isChecked);
        HudManager hudManager = previewManager;
        boolean enabled = isChecked;
        hudManager.setPreviewMode(enabled);
        Activity act = s.activity;
        FloatingTrafficLightController.getInstance(act).setPreviewMode(enabled);
        s.clearSelectedView();
        if (!isChecked) {
            // Live updates are stopped first, and the loops below then write the current values
            // into the components once.
            s.stopLiveUpdates();
            View bindRoot = s.rootView;
            // Without a bound root view, or without a lanes container in it, no component is
            // rewritten.
            if (bindRoot != null) {
                FrameLayout btn = ((FrameLayout) bindRoot.findViewById(R.id.container_lanes));
                if (btn != null) {
                    String content = HudManager.getInstance(act).getCurrentInstantFuelText();
                    for (int k = 0; k < btn.getChildCount(); ++k) {
                        View child = btn.getChildAt(k);
                        Object st = child.getTag();
                        if (st instanceof String) {
                            String key = (String) st;
                            // Instant fuel components are matched by a prefix of the raw string
                            // tag, so every tag starting with this text qualifies, and all of them
                            // get the same current text.
                            if (key.startsWith("type_hud_instant_fuel")) {
                                HudComponentRenderer.updateComponentContent(child,
                                        "hud_instant_fuel", content, null, false);
                            }
                        }
                    }
                }
            }
            View root2 = bindRoot;
            if (root2 != null) {
                FrameLayout btn = ((FrameLayout) root2.findViewById(R.id.container_lanes));
                if (btn != null) {
                    // The three EV texts are fetched once before the loop and shared by every
                    // matching child.
                    String evRangeStr =
                            HudManager.getInstance(act).getCurrentEvRangeText();
                    String evBattStr = HudManager.getInstance(act)
                            .getCurrentEvBatteryPercentText();
                    String evRangePctStr =
                            HudManager.getInstance(act).getCurrentEvRangePercentText();
                    for (int k = 0; k < btn.getChildCount(); ++k) {
                        View child = btn.getChildAt(k);
                        // EV components need an exact match on the key that HudController.tagKey
                        // derives from the tag; children with other keys are left as they are.
                        String key = HudController.tagKey(child.getTag());
                        if ("ev_range".equals(key)) {
                            HudComponentRenderer.updateComponentContent(child,
                                    "ev_range", evRangeStr, null, false);
                        } else if ("ev_battery_percent".equals(key)) {
                            HudComponentRenderer.updateComponentContent(child,
                                    "ev_battery_percent", evBattStr, null, false);
                        } else if ("ev_range_percent".equals(key)) {
                            HudComponentRenderer.updateComponentContent(child,
                                    "ev_range_percent", evRangePctStr, null,
                                    false);
                        }
                    }
                }
            }
        } else {
            s.startPreview();
            s.startLiveUpdates();
        }
        // Runs on both paths, after the components are updated or after preview has started.
        s.refreshLayout();
    }
}
