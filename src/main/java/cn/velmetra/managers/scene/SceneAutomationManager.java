/*
 * Feeds gear and HUD-mode events into a shared SceneAutomationDecision, reading switches and the
 * target layout from ConfigManager and car support from HudLayouts. Approved changes go to
 * HudDisplayModeController and HudManager on the main thread. While the car property service is
 * not ready, applyDecisionResult only records the target on the controller.
 * onCarPropertyServiceConnected then replays the current gear through onGearChanged so a deferred
 * switch is actually sent.
 */
package cn.velmetra.managers.scene;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.velmetra.managers.ConfigManager;
import cn.velmetra.managers.HudManager;
import cn.velmetra.managers.hud.HudDisplayModeController;

import app.lorbeto.AppLog;
import app.lorbeto.HudLayouts;
import com.ecarx.xui.adaptapi.car.sensor.ISensor;

public final class SceneAutomationManager {
    /**
     * volatile so the double-checked locking in getInstance publishes a fully constructed
     * instance.
     */
    public static volatile SceneAutomationManager instance;

    public final Context context;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final SceneAutomationDecision decision = new SceneAutomationDecision();
    /**
     * Written by the connect and disconnect callbacks and read in applyDecisionResult to decide
     * whether to defer.
     */
    public boolean carServiceConnected;

    public SceneAutomationManager(Context context) {
        this.carServiceConnected = false;
        // Keeps the application context, so the singleton holds no shorter-lived context.
        this.context = context.getApplicationContext();
    }

    public static SceneAutomationManager getInstance(Context context) {
        if (instance == null) {
            synchronized (SceneAutomationManager.class) {
                if (instance == null) {
                    instance = new SceneAutomationManager(context);
                }
            }
        }
        return instance;
    }

    public void onCarPropertyServiceConnected(int gear) {
        this.carServiceConnected = true;
        AppLog.info("SceneAutomation", "车机属性服务已连接，检查待执行的 P档 HUD 模式自动化: gear=" + gear);
        // Replaying the gear re-runs the decision; an already armed session keeps its captured
        // restore layout.
        this.onGearChanged(gear);
    }

    public void onCarPropertyServiceDisconnected() {
        this.carServiceConnected = false;
        AppLog.warn("SceneAutomation", "车机属性服务已断开，HUD 模式自动化暂停系统下发");
    }

    public void onManualHudDisplayModeSelected(int mode) {
        int automationTarget = this.getParkHudModeTarget();
        // A manual choice counts as an override only if it is a valid layout, differs from the
        // configured park target, and a park session is armed. Picking the target itself leaves
        // automation active.
        if (HudLayouts.isValidLayoutIndex(mode) && mode != automationTarget && this.decision.markManualOverride()) {
            AppLog.info("SceneAutomation", "P档 HUD 模式自动化本次会话已手动接管: manual=" + HudLayouts.layoutModeName(mode) + ", automationTarget=" + HudLayouts.layoutModeName(automationTarget));
        }
    }

    public void resetGearState() {
        this.decision.reset();
    }

    public void onHudDisplayModeChanged(int gear, int observedMode) {
        boolean hudEnabled = ConfigManager.getInstance().getBoolean("switch_hud", true);
        boolean modeSwitchSupported = HudLayouts.isSupportedCar(this.context);
        boolean ruleEnabled = ConfigManager.getInstance().getBoolean("scene_hud_park_mode_enabled", false);
        int targetMode = this.getParkHudModeTarget();
        int controllerTarget = HudDisplayModeController.getInstance(this.context).getTargetMode();
        SceneAutomationDecision.Result result = this.decision.onHudDisplayModeObserved(gear, hudEnabled, modeSwitchSupported, ruleEnabled, targetMode, controllerTarget, observedMode);
        if (!result.shouldExecute()) {
            AppLog.debug("SceneAutomation", "P档 HUD 模式 observed 自动化跳过: reason=" + result.getReason() + ", gear=" + gear + ", target=" + targetMode + ", controllerTarget=" + controllerTarget + ", observed=" + observedMode);
            return;
        }
        if (this.applyDecisionResult(result)) {
            return;
        }
        // previousTargetMode is read when the task runs on the main thread, and executeHudMode
        // sets the controller target itself.
        this.mainHandler.post(() -> {
            int previousTargetMode = HudDisplayModeController.getInstance(this.context).getTargetMode();
            this.executeHudMode(result.getTargetMode(), result.getReason(), previousTargetMode);
        });
    }

    public void onGearChanged(int gear) {
        boolean hudEnabled = ConfigManager.getInstance().getBoolean("switch_hud", true);
        boolean modeSwitchSupported = HudLayouts.isSupportedCar(this.context);
        boolean ruleEnabled = ConfigManager.getInstance().getBoolean("scene_hud_park_mode_enabled", false);
        int targetMode = this.getParkHudModeTarget();
        // The stored value is a slot converted back with rotateLayoutIndex; setParkHudModeTarget
        // stores with toLayoutSlot in the same way.
        int currentMode = HudLayouts.rotateLayoutIndex(ConfigManager.getInstance().getInt("hud_current_mode", HudLayouts.toLayoutSlot(1)));
        SceneAutomationDecision.Result result = this.decision.onGearChanged(gear, hudEnabled, modeSwitchSupported, ruleEnabled, targetMode, currentMode);
        if (!result.shouldExecute()) {
            AppLog.debug("SceneAutomation", "P档 HUD 模式自动化跳过: reason=" + result.getReason() + ", gear=" + gear + ", target=" + targetMode + ", current=" + currentMode);
            return;
        }
        if (this.applyDecisionResult(result)) {
            return;
        }
        // The target is set before posting so readers see it immediately. previousTargetMode is
        // kept so executeHudMode can roll back if the system call fails.
        int previousTargetMode = HudDisplayModeController.getInstance(this.context).getTargetMode();
        HudDisplayModeController.getInstance(this.context).setTargetMode(result.getTargetMode());
        this.mainHandler.post(() -> {
            // The session is cleared only after a successful restore; on failure it stays armed
            // and the next non-park gear event retries.
            if (this.executeHudMode(result.getTargetMode(), result.getReason(), previousTargetMode)
                    && result.getReason() == SceneAutomationDecision.Reason.PARK_EXIT_RESTORE) {
                this.decision.markParkExitRestoreExecuted();
            }
        });
    }

    /**
     * Mirrors the evaluate checks without changing decision state. Example: park gear, no
     * override, HUD on, supported car, rule on and valid target 1 returns 1; any failed check
     * returns the stored current layout.
     */
    public int resolveHudDisplayModeTargetForVsm(int gear) {
        int currentMode = HudLayouts.rotateLayoutIndex(ConfigManager.getInstance().getInt("hud_current_mode", HudLayouts.toLayoutSlot(1)));
        // ISensor.GEAR_PARK and 15 are the park gear codes
        if (gear != ISensor.GEAR_PARK && gear != 15 || this.decision.isManualOverrideActive()) {
            return currentMode;
        }
        boolean switchHud = ConfigManager.getInstance().getBoolean("switch_hud", true);
        boolean isSupportedCar = HudLayouts.isSupportedCar(this.context);
        boolean ruleEnabled = ConfigManager.getInstance().getBoolean("scene_hud_park_mode_enabled", false);
        int targetMode = this.getParkHudModeTarget();
        if (switchHud && isSupportedCar && ruleEnabled && HudLayouts.isValidLayoutIndex(targetMode)) {
            return targetMode;
        }
        return currentMode;
    }

    // Returns true when the mode change is deferred until the car property service is ready
    public final boolean applyDecisionResult(SceneAutomationDecision.Result result) {
        HudDisplayModeController controller = HudDisplayModeController.getInstance(this.context);
        // No deferral when the service is connected and ready, or on an emulator. Otherwise only
        // the controller target is recorded, and the decision state stays as onGearChanged left
        // it.
        if (this.carServiceConnected && controller.isCarServiceReadyForHudDisplayMode() || HudLayouts.isEmulator()) {
            return false;
        }
        HudDisplayModeController targetController = HudDisplayModeController.getInstance(this.context);
        targetController.getTargetMode();
        targetController.setTargetMode(result.getTargetMode());
        String prefix = result.getReason() == SceneAutomationDecision.Reason.PARK_EXIT_RESTORE ? "P档退出 HUD 模式恢复" : "P档 HUD 模式自动化";
        AppLog.info("SceneAutomation", prefix + "等待车机属性服务连接: " + HudLayouts.layoutModeName(result.getTargetMode()) + ", reason=" + result.getReason());
        return true;
    }

    /**
     * Sets the controller target before the system call and restores previousTargetMode if
     * setHudDisplayMode fails, returning false. On an emulator the system call is skipped, but
     * HudManager is still updated and true is returned.
     */
    public final boolean executeHudMode(int targetMode, SceneAutomationDecision.Reason reason, int previousTargetMode) {
        String prefix = reason == SceneAutomationDecision.Reason.PARK_EXIT_RESTORE ? "P档退出 HUD 模式恢复" : "P档 HUD 模式自动化";
        if (!HudLayouts.isSupportedCar(this.context)) {
            AppLog.info("SceneAutomation", prefix + "跳过: 当前车型不支持 HUD 模式切换");
            return false;
        }
        HudDisplayModeController controller = HudDisplayModeController.getInstance(this.context);
        controller.setTargetMode(targetMode);
        if (HudLayouts.isEmulator()) {
            AppLog.info("SceneAutomation", "模拟器环境跳过系统 HUD 模式下发: mode=" + targetMode + ", label=" + HudLayouts.layoutModeName(targetMode));
        } else if (!controller.setHudDisplayMode(targetMode)) {
            controller.setTargetMode(previousTargetMode);
            AppLog.warn("SceneAutomation", prefix + "执行失败: " + HudLayouts.layoutModeName(targetMode));
            return false;
        }
        HudManager.getInstance(this.context).applyTemporaryHudDisplayMode(targetMode);
        AppLog.info("SceneAutomation", prefix + "已执行: " + HudLayouts.layoutModeName(targetMode));
        return true;
    }

    /**
     * The default -1 still goes through rotateLayoutIndex; callers check validity with
     * isValidLayoutIndex.
     */
    public int getParkHudModeTarget() {
        return HudLayouts.rotateLayoutIndex(ConfigManager.getInstance().getInt("scene_hud_park_mode_target", -1));
    }

    public void setParkHudModeTarget(int mode) {
        ConfigManager config = ConfigManager.getInstance();
        // An invalid mode disables the rule and clears the target instead of storing a bad value;
        // both branches persist with saveProperties.
        if (!HudLayouts.isValidLayoutIndex(mode)) {
            config.setBoolean("scene_hud_park_mode_enabled", false);
            config.setInt("scene_hud_park_mode_target", -1);
            config.saveProperties();
            return;
        }
        config.setBoolean("scene_hud_park_mode_enabled", true);
        config.setInt("scene_hud_park_mode_target", HudLayouts.toLayoutSlot(mode));
        config.saveProperties();
    }
}
