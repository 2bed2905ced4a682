/*
 * Receives activity results for the main screen and acts by action number. 0 follows the overlay
 * permission screen, 1 follows the storage permission screen, and any other value handles a picked
 * HUD layout file. Overlay results switch the floating features on or off to match the permission,
 * saving each change to ConfigManager, updating the settings switch and starting or stopping the
 * matching service or controller. Layout results are read through the content resolver, parsed and
 * passed to the HUD controller, with any failure shown as an import-failed message.
 */
package app.hud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import cn.velmetra.activity.MainActivity;
import cn.velmetra.managers.ConfigManager;
import cn.velmetra.managers.FloatingTrafficLightController;
import cn.velmetra.managers.HudManager;
import cn.velmetra.managers.PermissionManager;
import cn.velmetra.service.FloatingBallService;

import com.google.android.material.switchmaterial.SwitchMaterial;

import app.lorbeto.AppLog;
import app.lorbeto.HudConfigException;
import app.lorbeto.HudLayouts;

import app.hud.settings.HomeStatusController;
import app.hud.settings.HudController;
import app.hud.settings.SettingsPanel;

import java.io.InputStream;
import java.util.Map;
import cn.velmetra.R;

public final class ResultHandler implements ActivityResultCallback {
    public final int action;
    public final MainActivity activity;

    public ResultHandler(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(Object obj) {
        // Shown after the import-failed prefix when an exception has a null or empty message.
        String fallbackMessage = "未知错误";
        MainActivity activity = this.activity;
        // Cast before the switch, although only the layout branch reads the result. Actions 0 and
        // 1 re-query permissions instead of using the result code.
        ActivityResult result = (ActivityResult) obj;
        switch (this.action) {
            case 0: {
                HomeStatusController statusController = activity.mainPanelController;
                if (statusController != null) {
                    // Refreshed in both outcomes so the main panel's permission indicators reflect
                    // the new state.
                    statusController.refreshPermissions();
                }
                boolean canDrawOverlays = PermissionManager.getInstance(activity).canDrawOverlays();
                SwitchMaterial switchView = null;
                if (canDrawOverlays) {
                    AppLog.showToast(activity, activity.getString(R.string.permission_granted));
                    SettingsPanel controller = activity.pageBinder;
                    if (controller != null) {
                        Context context = controller.activity;
                        // Checked again with the panel's own context. Granting the overlay turns
                        // the floating ball on only when the settings page is bound.
                        if (PermissionManager.getInstance(context).canDrawOverlays()) {
                            controller.overlayPromptShown = false;
                            View rootView = controller.root;
                            if (rootView != null) {
                                switchView = (SwitchMaterial) rootView.findViewById(R.id.switch_floating_ball);
                            }
                            if (switchView != null) {
                                // Config is written and saved before the switch is checked and the
                                // service started. This happens whenever the switch exists,
                                // whatever its earlier state.
                                ConfigManager.getInstance().setBoolean("floating_ball_enabled", true);
                                ConfigManager.getInstance().saveProperties();
                                switchView.setChecked(true);
                                context.startService(new Intent(context, FloatingBallService.class));
                            }
                        }
                    }
                    // switch_hud defaults to true, so the HUD overlay is made visible unless that
                    // setting was turned off.
                    if (ConfigManager.getInstance().getBoolean("switch_hud", true)) {
                        HudManager.getInstance(activity).ensureUiVisible();
                    }
                } else {
                    SettingsPanel controller = activity.pageBinder;
                    if (controller != null) {
                        // The prompt flag is cleared in both outcomes, so the overlay prompt can
                        // be shown again later.
                        controller.overlayPromptShown = false;
                        View rootView = controller.root;
                        SwitchMaterial ballSwitch;
                        if (rootView == null) {
                            ballSwitch = null;
                        } else {
                            ballSwitch = (SwitchMaterial) rootView.findViewById(R.id.switch_floating_ball);
                        }
                        Context context = controller.activity;
                        // Only switches that are currently on are turned off, so an already-off
                        // feature causes no config write or service stop.
                        if (ballSwitch != null && ballSwitch.isChecked()) {
                            ConfigManager.getInstance().setBoolean("floating_ball_enabled", false);
                            ConfigManager.getInstance().saveProperties();
                            ballSwitch.setChecked(false);
                            context.stopService(new Intent(context, FloatingBallService.class));
                        }
                        if (rootView != null) {
                            switchView = (SwitchMaterial) rootView.findViewById(R.id.switch_floating_traffic_light);
                        }
                        if (switchView != null && switchView.isChecked()) {
                            ConfigManager.getInstance().setBoolean("floating_traffic_light_enabled", false);
                            ConfigManager.getInstance().saveProperties();
                            switchView.setChecked(false);
                            FloatingTrafficLightController.getInstance(context).setEnabled(false);
                        }
                    }
                    // Shown even when no settings page is bound and nothing was changed.
                    AppLog.showToast(activity, "悬浮窗权限已拒绝，相关功能已关闭");
                }
                return;
            }
            case 1: {
                HomeStatusController statusController = activity.mainPanelController;
                if (statusController != null) {
                    statusController.refreshPermissions();
                }
                if (PermissionManager.getInstance(activity).hasStoragePermission()) {
                    AppLog.showToast(activity, activity.getString(R.string.permission_granted));
                }
                return;
            }
            default: {
                // Cancelled picks and results without data are ignored, and a missing HUD
                // controller also drops the result silently.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent data = result.getData();
                    if (data != null) {
                        Uri uri = data.getData();
                        HudController hudController = activity.hudController;
                        if (hudController != null) {
                            Context context = hudController.activity;
                            if (uri == null) {
                                AppLog.showMessage(context, "未选择文件");
                            } else {
                                // try-with-resources closes the stream whether parsing succeeds or
                                // throws.
                                try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
                                    hudController.applyImportedLayout((Map) HudLayouts.parseLayoutXml(stream).value);
                                } catch (HudConfigException e) {
                                    AppLog.warn("HudSettings", "HUD layout import rejected: " + e.getMessage());
                                    String message = e.getMessage();
                                    AppLog.showMessage(context, "导入失败: ".concat(
                                            message != null && message.length() != 0 ? message : fallbackMessage));
                                } catch (Exception e) {
                                    AppLog.error("HudSettings", "HUD layout import failed", e);
                                    String message = e.getMessage();
                                    AppLog.showMessage(context, "导入失败: ".concat(
                                            message != null && message.length() != 0 ? message : fallbackMessage));
                                }
                            }
                        }
                    }
                }
                return;
            }
        }
    }
}
