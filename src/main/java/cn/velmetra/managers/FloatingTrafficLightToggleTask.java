/*
 * Applies an on/off flag to FloatingTrafficLightController: action 0 sets enabled and any other
 * value sets previewMode.
 */
package cn.velmetra.managers;

public final class FloatingTrafficLightToggleTask implements Runnable {

    public final int action;
    public final FloatingTrafficLightController controller;
    public final boolean flag;

    public FloatingTrafficLightToggleTask(FloatingTrafficLightController controller, boolean flag, int action) {
        this.action = action;
        this.controller = controller;
        this.flag = flag;
    }

    @Override
    public void run() {
        switch (action) {
            case 0:
                controller.enabled = flag;
                // Enabling shows the preview light only when preview mode is already on; disabling
                // always hides the lights.
                if (flag) {
                    if (controller.previewMode) {
                        controller.showPreviewLight();
                    }
                } else {
                    controller.hideLights();
                    controller.updateVisibility(false);
                }
                break;
            default:
                controller.previewMode = flag;
                // Preview changes take effect whether or not the controller is enabled, so turning
                // preview off calls hideLights even while enabled.
                if (flag) {
                    controller.showPreviewLight();
                } else {
                    controller.hideLights();
                    controller.updateVisibility(false);
                }
                break;
        }
    }
}
