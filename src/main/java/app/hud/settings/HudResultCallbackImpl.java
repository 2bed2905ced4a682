package app.hud.settings;

/**
 * Mode 0 hands the payload on with source 3, and every other mode uses LAYOUT_SOURCE_EXPORT. In
 * the layout-mode picker (HudController.requestLayoutFile) mode 1 picks the edited HUD mode and
 * mode 0 the P-gear target.
 */
public final class HudResultCallbackImpl implements HudResultCallback {
    public final int mode;
    public final HudController settings;

    public HudResultCallbackImpl(HudController settings, int mode) {
        this.mode = mode;
        this.settings = settings;
    }

    /** The four layout JSON keys (hud_layout_whud, _ar, _navi, _simple). */
    public static boolean isLayoutKey(String key) {
        return "hud_layout_whud".equals(key) || "hud_layout_ar".equals(key) || "hud_layout_navi".equals(key) || "hud_layout_simple".equals(key);
    }

    @Override
    public final void onResult(String payload) {
        switch (mode) {
            case 0:
                settings.handleLayoutXmlPayload(payload, HudController.LAYOUT_SOURCE_FILE);
                return;
            default:
                settings.handleLayoutXmlPayload(payload, HudController.LAYOUT_SOURCE_EXPORT);
                return;
        }
    }
}
