package app.hud.settings;

/**
 * Callback of the layout pickers and of a layout XML handed over as text; HudResultCallbackImpl
 * is the one implementation (its mode tells the picker which choice it serves).
 */
public interface HudResultCallback {
    void onResult(String payload);
}
