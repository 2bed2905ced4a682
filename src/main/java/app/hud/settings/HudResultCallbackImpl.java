package app.hud.settings;

/**
 * Mode 0 hands the payload on with source 3, and every other mode uses LAYOUT_SOURCE_EXPORT. The
 * export action creates mode 0 and the layout-file request creates mode 1.
 */
public final class HudResultCallbackImpl implements HudResultCallback {
    public final int mode;
    public final HudController settings;

    public HudResultCallbackImpl(HudController settings, int mode) {
        this.mode = mode;
        this.settings = settings;
    }

    @Override
    public final void onResult(String payload) {
        switch (mode) {
            case 0:
                settings.handleLayoutXmlPayload(payload, 3);
                return;
            default:
                settings.handleLayoutXmlPayload(payload, HudController.LAYOUT_SOURCE_EXPORT);
                return;
        }
    }
}
