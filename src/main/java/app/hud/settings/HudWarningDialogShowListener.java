/*
 * Runs once the risk dialog is shown, when its buttons exist. It colours both buttons, disables
 * the confirm button, lets the checkbox toggle it, and routes its click to HudDialogClickListener
 * to dismiss the dialog and apply the mode.
 */
package app.hud.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.CheckBox;

/**
 * HudWarningDialogShowListener - AlertDialog显示监听器，用于控制确认按钮的启用状态
 */
public final class HudWarningDialogShowListener implements DialogInterface.OnShowListener {
    public final HudController controller;
    public final AlertDialog dialog;
    public final int color;
    public final boolean darkMode;
    public final CheckBox confirmBox;
    public final int mode;

    public HudWarningDialogShowListener(HudController controller, AlertDialog dialog, int color,
            boolean darkMode, CheckBox confirmBox, int mode) {
        this.controller = controller;
        this.dialog = dialog;
        this.color = color;
        this.darkMode = darkMode;
        this.confirmBox = confirmBox;
        this.mode = mode;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        HudController s = controller;
        s.getClass();
        Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        b.setTextColor(color);
        if (negative != null)
            negative.setTextColor(darkMode ? android.graphics.Color.parseColor("#BDBDBD")
                    : android.graphics.Color.parseColor("#666666"));
        // Starts disabled; SettingSwitchListener kind 1 makes its enabled state follow the
        // checkbox.
        b.setEnabled(false);
        confirmBox.setOnCheckedChangeListener(new SettingSwitchListener(1, b));
        // Setting the button's own listener replaces the dialog's handler, so with kind 1
        // HudDialogClickListener dismisses the dialog itself before applying the mode.
        b.setOnClickListener(new HudDialogClickListener(mode, 1, s, dialog));
    }
}
