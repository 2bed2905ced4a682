/*
 * Dispatches clicks on the HUD settings screen to a shared HudController by action code. The
 * actions build the component type picker dialog, lock and unlock editing, save, reset and reload
 * the layout, refresh the preview, toggle snow mode, and import or export layout files. Reset does
 * not act at once: it passes a HudActionRunnable to a notice dialog. The layout pickers pass a
 * HudResultCallbackImpl whose mode picks the source tag handed to handleLayoutXmlPayload.
 */
package app.hud.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.LinearLayout;

import app.lorbeto.AppLog;
import app.lorbeto.HudLayouts;
import app.lorbeto.SilentApkInstaller;
import androidx.activity.result.ActivityResultLauncher;

import cn.velmetra.R;
import cn.velmetra.managers.ConfigManager;
import cn.velmetra.managers.VehicleSensorManager;

import com.google.android.material.datepicker.e_2;
import com.google.android.material.switchmaterial.SwitchMaterial;

public final class HudSettingsClickListener implements View.OnClickListener {
    public final int action;
    public final HudController settings;

    public HudSettingsClickListener(HudController settings, int action) {
        this.action = action;
        this.settings = settings;
    }

        @Override
        public final void onClick(View view) {
            switch (action) {
                case 0: {
                    Context dialogContext = settings.activity;
                    AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
                    builder.setTitle("选择组件类型");
                    // Sizes are given in dp and scaled by display density; at density 2.0 the
                    // outer padding is 64 by 40 px and each option is 112 px tall.
                    float density = dialogContext.getResources().getDisplayMetrics().density;
                    int horizontalPadding = (int) (32.0F * density);
                    int verticalPadding = (int) (20.0F * density);
                    int optionPaddingH = (int) (14.0F * density);
                    int optionPaddingV = (int) (10.0F * density);
                    int optionHeight = (int) (56.0F * density);
                    int optionMargin = (int) (density * 6.0F);
                    LinearLayout rootLayout = new LinearLayout(dialogContext);
                    rootLayout.setOrientation(LinearLayout.HORIZONTAL);
                    rootLayout.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
                    LinearLayout basicColumn = new LinearLayout(dialogContext);
                    basicColumn.setOrientation(LinearLayout.VERTICAL);
                    LinearLayout.LayoutParams basicParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Column widths come from weights 0.7, 1.45, 0.7 and 0.7 over zero-width
                    // params. The driving column, which holds two sub-columns, gets 1.45 of 3.55,
                    // about 41 percent of the row, and the others about 20 percent each.
                    basicParams.weight = 0.7F;
                    basicColumn.setLayoutParams(basicParams);
                    LinearLayout drivingColumn = new LinearLayout(dialogContext);
                    drivingColumn.setOrientation(LinearLayout.VERTICAL);
                    LinearLayout.LayoutParams drivingParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                    drivingParams.weight = 1.45F;
                    drivingColumn.setLayoutParams(drivingParams);
                    LinearLayout naviColumn = new LinearLayout(dialogContext);
                    naviColumn.setOrientation(LinearLayout.VERTICAL);
                    LinearLayout.LayoutParams naviParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                    naviParams.weight = 0.7F;
                    naviColumn.setLayoutParams(naviParams);
                    LinearLayout mediaColumn = new LinearLayout(dialogContext);
                    mediaColumn.setOrientation(LinearLayout.VERTICAL);
                    LinearLayout.LayoutParams mediaParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                    mediaParams.weight = 0.7F;
                    mediaColumn.setLayoutParams(mediaParams);
                    // Titles are added before the driving row is attached, so each heading sits
                    // above its options.
                    settings.addSectionTitle(basicColumn, "基本信息");
                    settings.addSectionTitle(drivingColumn, "行驶数据");
                    settings.addSectionTitle(naviColumn, "导航信息");
                    settings.addSectionTitle(mediaColumn, "媒体信息");
                    // The driving column holds two sub-columns side by side
                    LinearLayout drivingRow = new LinearLayout(dialogContext);
                    drivingRow.setOrientation(LinearLayout.HORIZONTAL);
                    drivingRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    LinearLayout drivingLeft = new LinearLayout(dialogContext);
                    drivingLeft.setOrientation(LinearLayout.VERTICAL);
                    LinearLayout.LayoutParams drivingLeftParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                    drivingLeftParams.weight = 1.0F;
                    drivingLeft.setLayoutParams(drivingLeftParams);
                    LinearLayout drivingRight = new LinearLayout(dialogContext);
                    drivingRight.setOrientation(LinearLayout.VERTICAL);
                    LinearLayout.LayoutParams drivingRightParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                    drivingRightParams.weight = 1.0F;
                    drivingRight.setLayoutParams(drivingRightParams);
                    drivingRow.addView(drivingLeft);
                    drivingRow.addView(drivingRight);
                    drivingColumn.addView(drivingRow);
                    rootLayout.addView(basicColumn);
                    rootLayout.addView(drivingColumn);
                    rootLayout.addView(naviColumn);
                    rootLayout.addView(mediaColumn);
                    // The one-slot array is given to HudButtonFactory before the dialog exists and
                    // is filled when the dialog is created below, so anything the factory keeps of
                    // the array sees the dialog from then on.
                    AlertDialog[] dialogHolder = new AlertDialog[1];
                    HudButtonFactory adder = new HudButtonFactory(settings, optionPaddingH, optionPaddingV, optionHeight, optionMargin, dialogHolder);
                    // Each addOption call pairs a label with a component type key; the driving
                    // options are split over the two sub-columns, seven on the left and six on the
                    // right.
                    adder.addOption(basicColumn, "系统时间", "time");
                    adder.addOption(basicColumn, "车内温度", "temp_in");
                    adder.addOption(basicColumn, "车外温度", "temp_out");
                    adder.addOption(basicColumn, "辅助线", "guide_line");
                    adder.addOption(basicColumn, "辅助线 (横)", "guide_line_horizontal");
                    adder.addOption(drivingLeft, "剩余油量", "fuel");
                    adder.addOption(drivingLeft, "油量续航", "fuel_range");
                    adder.addOption(drivingLeft, "纯电续航(km)", "ev_range");
                    adder.addOption(drivingLeft, "纯电电量(%)", "ev_battery_percent");
                    adder.addOption(drivingLeft, "纯电续航(km+%)", "ev_range_percent");
                    adder.addOption(drivingLeft, "驾驶模式", "drive_mode");
                    adder.addOption(drivingLeft, "转速信息", "hud_rpm");
                    adder.addOption(drivingRight, "续航里程", "range");
                    adder.addOption(drivingRight, "瞬时油耗", "hud_instant_fuel");
                    adder.addOption(drivingRight, "档位信息", "gear");
                    adder.addOption(drivingRight, "转向信号", "turn_signal");
                    adder.addOption(drivingRight, "远光灯(远光时显示)", "hud_high_beam");
                    adder.addOption(drivingRight, "AutoHold(实验)", "hud_autohold");
                    adder.addOption(naviColumn, "导航红绿灯", "traffic_light");
                    adder.addOption(naviColumn, "巡航红绿灯", "traffic_light_cruise");
                    adder.addOption(naviColumn, "车道信息（巡航）", "lane_info_cruise");
                    adder.addOption(naviColumn, "到达时间", "navi_arrival_time");
                    adder.addOption(naviColumn, "剩余里程", "navi_distance_remaining");
                    adder.addOption(mediaColumn, "歌曲信息（2行）", "song_2line");
                    adder.addOption(mediaColumn, "歌曲信息（1行）", "song_1line");
                    adder.addOption(mediaColumn, "歌词", "song_lyric");
                    adder.addOption(mediaColumn, "歌曲封面", "song_cover");
                    adder.addOption(mediaColumn, "系统音量", "volume");
                    builder.setView(rootLayout);
                    (dialogHolder[0] = builder.create()).show();
                    // The window is resized after show to 94 percent of the screen width, with the
                    // float product truncated; on a 1920 px screen that is 1804 px.
                    if (dialogHolder[0].getWindow() != null) {
                        int dialogWidth = (int) (dialogContext.getResources().getDisplayMetrics().widthPixels * 0.94F);
                        dialogHolder[0].getWindow().setLayout(dialogWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
                    }
                    return;
                }
                case 1:
                    // Unlocking only clears the lock flag and updates the buttons; nothing is
                    // saved.
                    settings.locked = false;
                    settings.updateButtons();
                    AppLog.showToast(settings.activity, "组件已解锁 (可拖拽)");
                    return;
                case 2:
                    // Cases 2 and 9 both reload the layout, and case 10 and any unlisted action
                    // both refresh the preview.
                    settings.reloadLayout();
                    return;
                case 10:
                    settings.refreshHudPreview();
                    return;
                case 11:
                    // The P-gear target picker opens only while the park-mode scene setting is on;
                    // otherwise the click does nothing.
                    if (ConfigManager.getInstance().getBoolean("scene_hud_park_mode_enabled", false)) {
                        // Callback mode 0 hands the chosen payload to handleLayoutXmlPayload
                        // tagged LAYOUT_SOURCE_FILE.
                        settings.requestLayoutFile(settings.currentMode, new HudResultCallbackImpl(settings, 0));
                        return;
                    }
                    return;
                case 3:
                    // The snapshot is taken before locking and saving, and the layout is then
                    // reloaded from what was just saved, so the editor shows the stored state.
                    settings.snapshotLayout();
                    settings.locked = true;
                    settings.saveLayout(settings.currentMode);
                    settings.loadLayout(settings.currentMode);
                    // Saving turns the park-mode switch off if it was on; a missing switch is
                    // skipped.
                    SwitchMaterial parkSwitch = settings.rootView.findViewById(R.id.switch_hud_park_mode);
                    if (parkSwitch != null && parkSwitch.isChecked()) {
                        parkSwitch.setChecked(false);
                    }
                    AppLog.showToast(settings.activity, "布局已保存");
                    return;
                case 4:
                    Context context = settings.activity;
                    // The reset runs as HudActionRunnable mode 0, which is given to the notice
                    // dialog instead of being called here.
                    e_2.showNoticeDialog(settings.activity, context.getString(R.string.hud_reset_title), null, context.getString(R.string.hud_reset_message), R.color.red, context.getString(R.string.hud_reset_positive), true, true, new HudActionRunnable(settings, 0));
                    return;
                case 5:
                    // The toggled state is sent to the vehicle as 1 or 0 and persisted under
                    // hud_snow_mode; then the snow views and the HUD state are refreshed.
                    settings.snowMode = !settings.snowMode;
                    int value = settings.snowMode ? 1 : 0;
                    VehicleSensorManager.getInstance(settings.activity).setFunctionValue(VehicleSensorManager.FUNC_HUD_SNOW_MODE, Integer.MIN_VALUE, value);
                    ConfigManager.getInstance().setBoolean("hud_snow_mode", settings.snowMode);
                    ConfigManager.getInstance().saveProperties();
                    settings.refreshSnowMode();
                    settings.refreshSnowComponents();
                    settings.syncHudState();
                    AppLog.showToast(settings.activity, settings.snowMode ? "雪地模式已开启" : "雪地模式已关闭");
                    return;
                case 6:
                    // On an unsupported car the controller is forced to mode 1 and the fallback
                    // layout is applied with no picker; otherwise callback mode 1 tags the payload
                    // LAYOUT_SOURCE_EXPORT.
                    if (!HudLayouts.isSupportedCar(settings.activity)) {
                        settings.currentMode = 1;
                        settings.applyFallbackLayout();
                        return;
                    } else {
                        settings.requestLayoutFile(settings.currentMode, new HudResultCallbackImpl(settings, 1));
                        return;
                    }
                case 7:
                    ActivityResultLauncher tagger = settings.documentLauncher;
                    // Without a launcher no picker can start, so a toast is shown instead.
                    if (tagger == null) {
                        AppLog.showToast(settings.activity, "无法打开文件选择器");
                        return;
                    }
                    Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
                    intent.addCategory("android.intent.category.OPENABLE");
                    intent.setType("*/*");
                    intent.putExtra("android.intent.extra.MIME_TYPES", new String[]{"application/xml", "text/xml", "text/*"});
                    Uri initialUri;
                    // The picker starts in the Download directory of primary external storage; if
                    // building that URI throws, the downloads provider root is used instead.
                    try {
                        initialUri = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Download");
                    } catch (Exception ignored) {
                        initialUri = DocumentsContract.buildRootUri("com.android.providers.downloads.documents", "downloads");
                    }
                    intent.putExtra("android.provider.extra.INITIAL_URI", initialUri);
                    tagger.launch(intent);
                    return;
                case 8:
                    Context context2 = settings.activity;
                    Context appContext = settings.activity;
                    try {
                        // The layout is saved first, so the properties built from the controller
                        // include the current edits.
                        settings.saveLayout(settings.currentMode);
                        SilentApkInstaller exportResult = HudLayouts.exportLayoutXml(HudLayouts.buildPrefsProperties(settings));
                        String title = context2.getString(R.string.hud_layout_export_success_title);
                        String exportButton = context2.getString(R.string.hud_layout_export_button);
                        // The delay field of the export result is cast to String and used as the
                        // format argument of the success message.
                        String message = context2.getString(R.string.hud_layout_export_success_message, (String) exportResult.delay);
                        String neutralText = appContext.getString(R.string.hud_dialog_ok);
                        e_2.showNoticeDialog(settings.activity, title, exportButton, message, R.color.green, neutralText, false, false, null);
                        return;
                    } catch (Exception e) {
                        // Any exception from the save, the export or a string lookup is logged and
                        // shown in an error dialog; a null or empty message is replaced by a fixed
                        // fallback text.
                        AppLog.e("HudSettings", "HUD layout export failed", e);
                        String errorTitle = context2.getString(R.string.hud_layout_export_failed_title);
                        String errorButton = context2.getString(R.string.hud_layout_export_failed_button);
                        String errorMessage = e.getMessage();
                        if (errorMessage == null || errorMessage.length() == 0) {
                            errorMessage = "未知错误";
                        }
                        String errorNeutral = appContext.getString(R.string.hud_dialog_ok);
                        e_2.showNoticeDialog(settings.activity, errorTitle, errorButton, errorMessage, R.color.purple_300, errorNeutral, false, false, null);
                        return;
                    }
                case 9:
                    settings.reloadLayout();
                    return;
                default:
                    settings.refreshHudPreview();
                    return;
            }
        }
}
