/*
 * Runs one FloatingTrafficLightController job chosen by action: 0 hides the lights and reports
 * them invisible, 1 builds the views, 2 forcibly removes the floating window, and any other value
 * reloads its saved position. All four read and write the controller's fields directly.
 */
package cn.velmetra.managers;

import android.view.View;

import app.lorbeto.AppLog;

public final class FloatingTrafficLightTask implements Runnable {

    public final int action;
    public final FloatingTrafficLightController controller;

    public FloatingTrafficLightTask(FloatingTrafficLightController controller, int action) {
        this.action = action;
        this.controller = controller;
    }

    @Override
    public void run() {
        switch (action) {
            case 0:
                controller.hideLights();
                controller.updateVisibility(false);
                break;
            case 1:
                controller.initViews();
                break;
            case 2:
                // Removal is only attempted when both the window manager and root view exist; the
                // view is hidden first so it disappears even if removeView fails.
                if (controller.windowManager != null && controller.rootView != null) {
                    try {
                        controller.rootView.setVisibility(View.GONE);
                    } catch (Exception e) {
                    }

                    try {
                        try {
                            controller.windowManager.removeView(controller.rootView);
                        } catch (Exception e2) {
                            AppLog.debug("FloatingTrafficLightCtrl", "forceRemoveFloatingWindow: removeView exception (expected): " + e2.getClass().getSimpleName());
                        }
                        // added is reset whether or not removeView succeeded, so the controller
                        // treats the window as gone.
                        controller.added = false;
                    } catch (Exception e3) {
                        AppLog.exception("FloatingTrafficLightCtrl", "forceRemoveFloatingWindow: Unexpected exception", e3);
                        controller.added = false;
                    }
                }
                break;
            default:
                // The position is reset only if initViews reports success; stored x and y fall
                // back to the controller's defaults when no value is saved.
                if (controller.initViews()) {
                    controller.layoutParams.x = ConfigManager.getInstance().getInt("floating_traffic_light_x", controller.defaultX);
                    controller.layoutParams.y = ConfigManager.getInstance().getInt("floating_traffic_light_y", controller.defaultY);
                    if (controller.windowManager != null && controller.isViewAttached()) {
                        try {
                            controller.windowManager.updateViewLayout(controller.rootView, controller.layoutParams);
                        } catch (IllegalArgumentException illegalArgumentException) {
                            controller.added = false;
                            AppLog.warn("FloatingTrafficLightCtrl", "resetPosition skipped: floating view is not attached");
                        }
                    }
                }
                break;
        }
    }
}
