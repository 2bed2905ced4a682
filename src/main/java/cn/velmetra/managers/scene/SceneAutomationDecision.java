/*
 * Decides when to switch the HUD layout on entering park gear and when to restore the earlier
 * layout on leaving it. The static evaluate method is a stateless gate that checks gear, HUD, car
 * support, rule and target validity in order. The instance fields hold one park session:
 * onGearChanged arms it on the first approved park switch and captures the layout to restore.
 * markManualOverride and reset end or suspend it, and onHudDisplayModeObserved only reads it.
 */
package cn.velmetra.managers.scene;

import app.lorbeto.HudLayouts;
import com.ecarx.xui.adaptapi.car.sensor.ISensor;

public final class SceneAutomationDecision {
    /**
     * Set only in onGearChanged after a park switch is approved. It enables the exit restore and
     * lets markManualOverride take effect.
     */
    public boolean parkArmed;
    public boolean manualOverride;
    /**
     * -1 means no layout to restore; otherwise holds the layout that was current when the session
     * was armed.
     */
    public int restoreMode = -1;

    public enum Reason {
        NOT_PARK_GEAR,
        HUD_DISABLED,
        HUD_MODE_SWITCH_UNSUPPORTED,
        RULE_DISABLED,
        INVALID_TARGET_MODE,
        INVALID_RESTORE_MODE,
        INVALID_OBSERVED_MODE,
        MANUAL_OVERRIDE_ACTIVE,
        OBSERVED_TARGET_MODE,
        CONTROLLER_TARGET_ALREADY_SET,
        PARK_GEAR,
        PARK_OBSERVED_MISMATCH,
        PARK_EXIT_RESTORE
    }

    /**
     * Immutable outcome of one decision; skipped results always carry target -1 and execute false.
     */
    public static final class Result {
        public final boolean execute;
        public final int targetMode;
        public final Reason reason;

        public Result(boolean execute, int targetMode, Reason reason) {
            this.execute = execute;
            this.targetMode = targetMode;
            this.reason = reason;
        }

        public static Result skipped(Reason reason) {
            return new Result(false, -1, reason);
        }

        public boolean shouldExecute() {
            return this.execute;
        }

        public int getTargetMode() {
            return this.targetMode;
        }

        public Reason getReason() {
            return this.reason;
        }
    }

    /**
     * Leaving park only restores when a session is armed, and that path ignores hudEnabled and
     * ruleEnabled. Example: armed, no override, supported, restoreMode 2 gives execute with target
     * 2 and PARK_EXIT_RESTORE. State is not cleared on success, so the caller must call
     * markParkExitRestoreExecuted once the restore succeeds.
     */
    public Result onGearChanged(int gear, boolean hudEnabled, boolean modeSwitchSupported, boolean ruleEnabled, int targetMode, int currentMode) {
        // ISensor.GEAR_PARK and 15 are the park gear codes
        boolean parkGear = gear == ISensor.GEAR_PARK || gear == 15;
        if (!parkGear) {
            if (!this.parkArmed) {
                return Result.skipped(Reason.NOT_PARK_GEAR);
            }
            // An override ends the session on exit, so the user's manual layout is left in place.
            if (this.manualOverride) {
                this.reset();
                return Result.skipped(Reason.MANUAL_OVERRIDE_ACTIVE);
            }
            // State stays armed here, so a later non-park gear event can still attempt the
            // restore.
            if (!modeSwitchSupported) {
                return Result.skipped(Reason.HUD_MODE_SWITCH_UNSUPPORTED);
            }
            if (!HudLayouts.isValidLayoutIndex(this.restoreMode)) {
                this.reset();
                return Result.skipped(Reason.INVALID_RESTORE_MODE);
            }
            return new Result(true, this.restoreMode, Reason.PARK_EXIT_RESTORE);
        }
        if (this.manualOverride) {
            return Result.skipped(Reason.MANUAL_OVERRIDE_ACTIVE);
        }
        Result result = evaluate(gear, hudEnabled, modeSwitchSupported, ruleEnabled, targetMode, Reason.PARK_GEAR);
        // Only the first approved park event captures restoreMode. A repeated park event, such as
        // a replay after service connect, keeps the layout from before automation rather than the
        // already-switched one.
        if (result.shouldExecute() && !this.parkArmed) {
            this.restoreMode = HudLayouts.isValidLayoutIndex(currentMode) ? currentMode : -1;
            this.parkArmed = true;
        }
        return result;
    }

    /**
     * Re-applies the park target when the observed layout drifts from it while in park. Session
     * state is never changed here; the evaluate result is reused as the success result.
     */
    public Result onHudDisplayModeObserved(int gear, boolean hudEnabled, boolean modeSwitchSupported, boolean ruleEnabled, int targetMode, int automationTargetMode, int observedMode) {
        Result result = evaluate(gear, hudEnabled, modeSwitchSupported, ruleEnabled, targetMode, Reason.PARK_OBSERVED_MISMATCH);
        if (!result.shouldExecute()) {
            return result;
        }
        if (this.manualOverride) {
            return Result.skipped(Reason.MANUAL_OVERRIDE_ACTIVE);
        }
        if (!HudLayouts.isValidLayoutIndex(observedMode)) {
            return Result.skipped(Reason.INVALID_OBSERVED_MODE);
        }
        if (observedMode == targetMode) {
            return Result.skipped(Reason.OBSERVED_TARGET_MODE);
        }
        // The controller already aims at the target, so another push would duplicate a pending
        // change.
        if (automationTargetMode == targetMode) {
            return Result.skipped(Reason.CONTROLLER_TARGET_ALREADY_SET);
        }
        return result;
    }

    /**
     * Returns false and records nothing when no park session is armed.
     */
    public boolean markManualOverride() {
        if (!this.parkArmed) {
            return false;
        }
        this.manualOverride = true;
        return true;
    }

    public boolean isManualOverrideActive() {
        return this.manualOverride;
    }

    public void markParkExitRestoreExecuted() {
        this.reset();
    }

    public void reset() {
        this.parkArmed = false;
        this.manualOverride = false;
        this.restoreMode = -1;
    }

    /**
     * Checks run in a fixed order and the first failure decides the reason; for example, a
     * disabled HUD reports HUD_DISABLED even if the target is also invalid.
     */
    public static Result evaluate(int gear, boolean hudEnabled, boolean modeSwitchSupported, boolean ruleEnabled, int targetMode, Reason successReason) {
        // ISensor.GEAR_PARK and 15 are the park gear codes
        boolean parkGear = gear == ISensor.GEAR_PARK || gear == 15;
        if (!parkGear) {
            return Result.skipped(Reason.NOT_PARK_GEAR);
        }
        if (!hudEnabled) {
            return Result.skipped(Reason.HUD_DISABLED);
        }
        if (!modeSwitchSupported) {
            return Result.skipped(Reason.HUD_MODE_SWITCH_UNSUPPORTED);
        }
        if (!ruleEnabled) {
            return Result.skipped(Reason.RULE_DISABLED);
        }
        if (!HudLayouts.isValidLayoutIndex(targetMode)) {
            return Result.skipped(Reason.INVALID_TARGET_MODE);
        }
        return new Result(true, targetMode, successReason);
    }
}
