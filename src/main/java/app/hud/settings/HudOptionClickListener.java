/*
 * Handles option button clicks, and mode decides how target and value are read. Modes 0 to 2 treat
 * target as a HudController and value as a lane setting, while any other mode treats target as a
 * FloatingBallService and value as a seat memory slot. Lane settings are clamped, ignored when
 * unchanged, and applied by rebuilding or updating the lane views. The seat branch sends the slot
 * to the vehicle and shows a message with the outcome.
 */
package app.hud.settings;

import android.view.View;
import android.widget.FrameLayout;

import app.lorbeto.AppLog;
import app.logging.LogHelper;

import cn.velmetra.R;
import cn.velmetra.managers.ConfigManager;
import cn.velmetra.managers.HudManager;
import cn.velmetra.managers.PresentationManager;
import cn.velmetra.managers.VehicleSensorManager;
import cn.velmetra.service.FloatingBallService;
import cn.velmetra.view.LaneInfoView;

public final class HudOptionClickListener implements View.OnClickListener {
    public final int mode;
    public final Object target;
    public final int value;

    /**
     * The constructor takes value first, then mode, then target, which differs from the field
     * order.
     */
    public HudOptionClickListener(int value, int mode, Object target) {
        this.mode = mode;
        this.target = target;
        this.value = value;
    }

        @Override
        public final void onClick(View view) {
            switch (mode) {
                case 0:
                    HudController hudController = (HudController) target;
                    // Columns are clamped to 1..9, so a value of 12 becomes 9 and 0 becomes 1;
                    // lanes are rebuilt only when the count actually changes.
                    int cols = Math.max(1, Math.min(9, value));
                    if (hudController.laneColumns != cols) {
                        hudController.laneColumns = cols;
                        hudController.refreshLaneOptions();
                        hudController.rebuildLanes();
                    }
                    return;
                case 1:
                    HudController hudController2 = (HudController) target;
                    // Rows are clamped to 1..3, so 5 becomes 3; after a change the traffic light
                    // options are refreshed and the lanes rebuilt.
                    int rows = Math.max(1, Math.min(3, value));
                    if (hudController2.laneRows != rows) {
                        hudController2.laneRows = rows;
                        hudController2.refreshTrafficLightOptions();
                        hudController2.rebuildLanes();
                    }
                    return;
                case 2:
                    HudController hudController3 = (HudController) target;
                    // The small-icon threshold is clamped to 5..9, so 3 becomes 5. Unlike columns
                    // and rows, it is persisted at once, under a global key and through saveLayout
                    // for the current mode.
                    int threshold = Math.max(5, Math.min(9, value));
                    if (hudController3.laneSmallThreshold != threshold) {
                        hudController3.laneSmallThreshold = threshold;
                        ConfigManager.getInstance().setInt("hud_lane_small_threshold", threshold);
                        hudController3.saveLayout(hudController3.currentMode);
                        ConfigManager.getInstance().saveProperties();
                        hudController3.refreshLaneOptions();
                        // Views already on screen get the new threshold directly; only children
                        // that are LaneInfoView are touched, and the rest of container_lanes is
                        // left alone.
                        View container = hudController3.rootView;
                        if (container != null) {
                            FrameLayout laneLayout = container.findViewById(R.id.container_lanes);
                            if (laneLayout != null) {
                                int count = laneLayout.getChildCount();
                                for (int loopIndex = 0; loopIndex < count; loopIndex++) {
                                    Object child = laneLayout.getChildAt(loopIndex);
                                    if (child instanceof LaneInfoView) {
                                        ((LaneInfoView) child).setSmallIconThreshold(hudController3.laneSmallThreshold);
                                    }
                                }
                            }
                        }
                        // The presentation manager may be null, in which case only the editor's
                        // views receive the threshold.
                        PresentationManager manager = HudManager.getInstance(hudController3.activity).getPresentationManager();
                        if (manager != null) {
                            manager.setLaneSmallThreshold(hudController3.laneSmallThreshold);
                            return;
                        }
                        return;
                    }
                    return;
                default:
                    FloatingBallService floatingBallService = (FloatingBallService) target;
                    int index = value;
                    boolean running = FloatingBallService.isRunning;
                    String seat = "座椅";
                    // The seat memory function is set with 1 and the chosen slot, and its boolean
                    // result picks the success or failure text.
                    boolean result = VehicleSensorManager.getInstance(floatingBallService).setFunctionValueWithResult(VehicleSensorManager.FUNC_SEAT_MEMORY, 1, index);
                    String position;
                    // Slots 1 to 3 have fixed labels; any other index, such as 4, is shown as the
                    // label prefix followed by the number.
                    if (index == 1) {
                        position = "位置一";
                    } else if (index == 2) {
                        position = "位置二";
                    } else if (index == 3) {
                        position = "位置三";
                    } else {
                        position = LogHelper.appendNumber("位置", index);
                    }
                    AppLog.showMessage(floatingBallService, LogHelper.concat(seat, position, result ? "切换成功" : "切换失败"));
                    return;
            }
        }
}
