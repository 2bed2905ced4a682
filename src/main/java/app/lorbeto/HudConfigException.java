/*
 * Checked exception HudLayouts throws when imported HUD layout or preference data is invalid.
 */
package app.lorbeto;

public final class HudConfigException extends Exception {
    public HudConfigException(String message) {
        super(message);
    }

    public HudConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
