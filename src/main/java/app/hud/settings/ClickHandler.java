/*
 * Handles button clicks across settings screens, dialogs and text fields. The constructor's kind
 * decides both how the target is cast and what a click does. The kinds cover resetting the
 * floating traffic light position, running a plain Runnable, showing a purchase notice, dismissing
 * a dialog directly or through a one-element holder array, toggling a date picker's input mode,
 * and clearing a search or clearable field. Any kind above 7 toggles password visibility. A kind
 * paired with the wrong target type fails with a ClassCastException only when the click happens.
 */
package app.hud.settings;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import app.lorbeto.AppLog;
import app.ui.AppDialog;
import cn.velmetra.managers.ConfigManager;
import cn.velmetra.managers.FloatingTrafficLightController;
import textfield.ClearableController;
import textfield.PasswordToggleController;
import textfield.SearchFieldController;
import com.google.android.material.datepicker.MaterialDatePicker;
import cn.velmetra.R;

// Shared click listener; kind selects which target type the click acts on.
public final class ClickHandler implements View.OnClickListener {
    /**
     * The target is cast on every click to the type its kind expects; the handler keeps no other
     * state.
     */
    public final Object target;
    public final int kind;

    public ClickHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        int k = kind;
        Object t = target;
        switch (k) {
            case 0:
                SettingsPanel panel = (SettingsPanel) t;
                Context ctx = panel.activity;
                // Null is written for both stored coordinates, then the live controller is told to
                // reset its position, and a toast confirms the reset.
                ConfigManager.getInstance().setString("floating_traffic_light_x", null);
                ConfigManager.getInstance().setString("floating_traffic_light_y", null);
                FloatingTrafficLightController.getInstance(ctx).resetPosition();
                AppLog.showToast(ctx, "\u5df2\u91cd\u7f6e\u60ac\u6d6e\u7ea2\u7eff\u706f\u4f4d\u7f6e");
                break;
            case 1:
                ((Runnable) t).run();
                break;
            case 2:
                SteeringSettingsController ssc = (SteeringSettingsController) t;
                // The purchase action is built first and passed as the notice dialog's final
                // argument, so it belongs to that dialog.
                androidx.activity.d_2 purchaseAction = new androidx.activity.d_2(7, ssc);
                com.google.android.material.datepicker.e_2.showNoticeDialog(ssc.activity, "\u8d2d\u4e70\u524d\u987b\u77e5", "\u6fc0\u6d3b\u65b9\u63a7\u524d\u8bf7\u786e\u8ba4\u517c\u5bb9\u6027\u98ce\u9669", "\u8be5\u529f\u80fd\u901a\u8fc7\u4f2a\u88c5\u201c\u5e06\u4e66\u201d\u5b9e\u73b0\uff0c\u5982\u679c\u60a8\u662f\u5e06\u4e66\u6216\u8005\u6c34\u679c\u4e92\u8054 CarPlay \u7528\u6237\uff0c\u8bf7\u8c28\u614e\u8d2d\u4e70\u3002", R.color.warning_amber, "\u6211\u5df2\u77e5\u6653", true, false, purchaseAction);
                break;
            case 3:
                // The dialog is read through a one-element array at click time, so the slot can be
                // filled after this handler is created; an empty slot makes the click do nothing.
                AppDialog[] dialogRef = (AppDialog[]) t;
                if (dialogRef[0] != null) {
                    dialogRef[0].dismiss();
                }
                break;
            case 4:
                ((Dialog) t).dismiss();
                break;
            case 5:
                MaterialDatePicker picker = (MaterialDatePicker) t;
                picker.toggleInputMode();
                throw null;
            case 6:
                SearchFieldController sfc = (SearchFieldController) t;
                // Clearing is skipped when the field is absent. afterClear still runs when the
                // field exists but getText returns null.
                if (sfc.editText != null) {
                    android.text.Editable editable = sfc.editText.getText();
                    if (editable != null) {
                        editable.clear();
                    }
                    sfc.afterClear();
                }
                break;
            case 7:
                ((ClearableController) t).onClearPressed();
                break;
            default:
                PasswordToggleController ptc = (PasswordToggleController) t;
                if (ptc.passwordField != null) {
                    // The caret position is saved before the transformation method is swapped and
                    // restored afterward; a negative value means no caret and is not restored.
                    int start = ptc.passwordField.getSelectionEnd();
                    // A field currently masked by PasswordTransformationMethod becomes plain. Any
                    // other method, including none, switches it to masked.
                    if (ptc.passwordField != null && ptc.passwordField.getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod) {
                        ptc.passwordField.setTransformationMethod(null);
                    } else {
                        ptc.passwordField.setTransformationMethod(android.text.method.PasswordTransformationMethod.getInstance());
                    }
                    if (start >= 0) {
                        ptc.passwordField.setSelection(start);
                    }
                    ptc.afterToggle();
                }
                break;
        }
    }
}
