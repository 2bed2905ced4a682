/*
 * Handles clicks in the HUD mode dialogs, and kind picks one of two paths. With kind 0 a mode row
 * in a chooser was tapped: the chooser, held in a one-element array, is dismissed. The chosen mode
 * then goes either to the park-gear HUD target or to the layout mode. For the layout mode, any
 * target other than 1 first opens a risk dialog whose confirm button is gated by a checkbox.
 * HudWarningDialogShowListener wires that confirm button with kind 1, and that path dismisses the
 * risk dialog and applies the mode through HudController.
 */
package app.hud.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.lorbeto.AppLog;
import app.lorbeto.HudLayouts;
import cn.velmetra.R;
import cn.velmetra.managers.scene.SceneAutomationManager;

public final class HudDialogClickListener implements View.OnClickListener {

    // 0：模式选择项；其他：风险确认对话框的确认按钮
    public final int kind;
    /**
     * Holds the chooser's AlertDialog array for kind 0 and the HudController for other kinds;
     * onClick casts it by kind, so creators must pass the matching type.
     */
    public final Object payload;
    /**
     * The HudResultCallback for kind 0; for other kinds, the AlertDialog to dismiss.
     */
    public final Object target;
    /**
     * Mode number to apply: the picked layout mode or park target for kind 0, the confirmed layout
     * mode otherwise.
     */
    public final int value;

    public HudDialogClickListener(int value, int kind, Object payload, Object target) {
        this.kind = kind;
        this.payload = payload;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void onClick(View view) {
        int k = kind;
        Object dialogObj = target;
        Object callbackObj = payload;
        switch (k) {
            case 0: {
                // The dialog is read through an array slot, so it can be stored after this
                // listener is built; an empty slot only skips the dismissal.
                AlertDialog[] dRef = (AlertDialog[]) callbackObj;
                HudResultCallback callback = (HudResultCallback) dialogObj;
                int targetMode = value;
                Dialog dialog = dRef[0];
                if (dialog != null) {
                    dialog.dismiss();
                }
                // With a null callback the tap only closes the chooser.
                if (callback != null) {
                    HudResultCallbackImpl res = (HudResultCallbackImpl) callback;
                    int mode = res.mode;
                    HudController s = res.settings;
                    // Mode 1 on the callback means the chooser sets the layout mode; every other
                    // value means it sets the mode used automatically in park gear.
                    switch (mode) {
                        default:
                            Activity act = s.activity;
                            int cur = SceneAutomationManager.getInstance(act).getParkHudModeTarget();
                            // Writing, refreshing and the notice happen only on a real change, so
                            // picking the current target again shows nothing.
                            if (targetMode != cur) {
                                SceneAutomationManager.getInstance(act)
                                        .setParkHudModeTarget(targetMode);
                                s.refreshParkMode();
                                AppLog.showNotice(act, "已设置 P档自动切换至 "
                                        + HudLayouts.layoutModeName(targetMode) + " 模式");
                            }
                            break;
                        case 1:
                            // Choosing the mode already in use does nothing; target 1 is applied
                            // at once, and any other target needs explicit consent first.
                            if (targetMode != s.currentMode) {
                                if (targetMode == 1) {
                                    s.applyLayoutMode(targetMode);
                                } else {
                                    AlertDialog.Builder b2 = new AlertDialog.Builder(
                                            s.activity);
                                    android.content.res.Resources res2 =
                                            s.activity.getResources();
                                    // Night mode is read from the uiMode bits so the hand-built
                                    // dialog, whose views get fixed colours rather than theme
                                    // attributes, matches the system theme.
                                    boolean isDarkMode = (res2.getConfiguration().uiMode
                                            & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                                            == android.content.res.Configuration
                                                    .UI_MODE_NIGHT_YES;
                                    int color = isDarkMode ? android.graphics.Color.parseColor("#1F1F1F") : android.graphics.Color.parseColor("#FFFFFF");
                                    int textColor = isDarkMode ? android.graphics.Color.parseColor("#F5F5F5") : android.graphics.Color.parseColor("#1F1F1F");
                                    int secondaryTextColor = isDarkMode ? android.graphics.Color.parseColor("#FFB74D") : android.graphics.Color.parseColor("#A84300"); 
                                    int accentColor = android.graphics.Color.parseColor("#D32F2F"); 
                                    LinearLayout lay = new LinearLayout(
                                            s.activity);
                                    lay.setOrientation(LinearLayout.VERTICAL);
                                    // 20 dp in pixels. At density 2.0 this gives p = 40, so the
                                    // title's bottom gap is 13 px (40/3 in integer division) and
                                    // the checkbox's top gap is 20 px.
                                    int p = (int) TypedValue.applyDimension(
                                            TypedValue.COMPLEX_UNIT_DIP, 20,
                                            s.activity.getResources()
                                                    .getDisplayMetrics());
                                    lay.setPadding(p, p, p, p);
                                    lay.setBackgroundColor(color);
                                    TextView tTitle = new TextView(s.activity);
                                    tTitle.setText("重要风险提示");
                                    tTitle.setTextSize(
                                            TypedValue.COMPLEX_UNIT_SP, 17);
                                    tTitle.setTypeface(
                                            android.graphics.Typeface.DEFAULT_BOLD);
                                    tTitle.setTextColor(accentColor);
                                    tTitle.setPadding(0, 0, 0, p / 3);
                                    lay.addView(tTitle);
                                    TextView msg = new TextView(s.activity);
                                    msg.setText(
                                            "你即将切换到非 SR 模式。\n\n该模式会隐藏 HUD 中央车模显示，导致依赖车模呈现的信息可能无法在 HUD 上完整显示，包括但不限于盲区相关提示、辅助驾驶图标、周边目标态势及部分安全辅助可视化内容。\n\n请确认你已充分理解上述影响，并愿意自行承担因信息显示减少可能带来的使用风险。如你无法接受，请选择取消并继续使用 SR 模式。\n");
                                    msg.setTextSize(
                                            TypedValue.COMPLEX_UNIT_SP, 15);
                                    msg.setTextColor(textColor);
                                    msg.setLineSpacing(0.0f, 1.2f);
                                    lay.addView(msg);
                                    TextView warn = new TextView(s.activity);
                                    warn.setText(
                                            "在部分场景下，使用过程中还可能因盲区报警触发造成车模闪烁。\n\n切换后请保持谨慎驾驶，并优先关注中控/仪表的完整安全信息。\n");
                                    warn.setTextSize(
                                            TypedValue.COMPLEX_UNIT_SP, 15);
                                    warn.setTextColor(accentColor);
                                    warn.setTypeface(
                                            android.graphics.Typeface.DEFAULT_BOLD);
                                    warn.setPadding(0, p / 3, 0, 0);
                                    lay.addView(warn);
                                    CheckBox chk = new CheckBox(s.activity);
                                    chk.setText("我已充分阅读并理解上述风险，确认继续切换");
                                    chk.setTextColor(textColor);
                                    chk.setPadding(0, p / 2, 0, 0);
                                    lay.addView(chk);
                                    b2.setTitle("HUD 非标准模式风险确认");
                                    b2.setView(lay);
                                    b2.setCancelable(true);
                                    // Cancel keeps the dialog's default dismiss behaviour; the
                                    // positive button gets no listener here because its real
                                    // handler is attached once the dialog is shown.
                                    b2.setNegativeButton(
                                            R.string.menu_cancel, null);
                                    b2.setPositiveButton("我已同意并继续切换", null);
                                    AlertDialog alert = b2.create();
                                    // AlertDialog buttons only exist after show(), so disabling
                                    // the confirm button and hooking up the checkbox are left to
                                    // the show listener.
                                    alert.setOnShowListener(
                                            new HudWarningDialogShowListener(s,
                                                    alert, accentColor,
                                                    isDarkMode, chk,
                                                    targetMode));
                                    alert.show();
                                }
                            }
                            break;
                    }
                }
                break;
            }
            // Any non-zero kind is the risk dialog's confirm button. Its listener was set on the
            // button directly, which bypasses AlertDialog's automatic dismiss, so the dialog is
            // dismissed here before the mode is applied.
            default: {
                HudController s = (HudController) callbackObj;
                Dialog dialog = (AlertDialog) dialogObj;
                int m2 = value;
                s.getClass();
                dialog.dismiss();
                s.applyLayoutMode(m2);
                break;
            }
        }
    }
}
