package app.hud.settings;

import android.view.MotionEvent;
import android.view.View;

import androidx.activity.d_2;

import com.google.android.material.datepicker.e_2;

import textfield.ClearableController;
import cn.velmetra.R;

/**
 * Single listener for two targets: type selects how target is cast, so a type paired with the
 * wrong target fails with a ClassCastException on the first touch.
 */
public final class GuardedTouchListener implements View.OnTouchListener {
    public final int type;
    public final Object target;

    public GuardedTouchListener(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        int i = this.type;
        Object obj = this.target;
        switch (i) {
            case 0:
                // Shows the compatibility notice before activating steering controls
                SteeringSettingsController controller = (SteeringSettingsController) obj;
                // getClass() only forces a NullPointerException when target is null.
                controller.getClass();
                // The dialog is limited to ACTION_UP, so one tap or drag opens it once.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    d_2 onConfirm = new d_2(7, controller);
                    e_2.showNoticeDialog(controller.activity, "购买前须知", "激活方控前请确认兼容性风险", "该功能通过伪装“帆书”实现，如果您是帆书或者水果互联 CarPlay 用户，请谨慎购买。", R.drawable.dialog_warning, "我已知晓", true, false, onConfirm);
                }
                return true;
            default:
                ClearableController clearable = (ClearableController) obj;
                clearable.getClass();
                // A tap counts when the finger lifts.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    long now = System.currentTimeMillis();
                    // A tap outside 300 ms of the previous one does not continue the sequence
                    if (now - clearable.lastTapTime < 0 || now - clearable.lastTapTime > 300) {
                        clearable.tapPending = false;
                    }
                    // handleTap runs before tapPending is set again, so it sees whether this tap
                    // continues the previous one.
                    clearable.handleTap();
                    clearable.tapPending = true;
                    clearable.lastTapTime = System.currentTimeMillis();
                }
                // Returning false lets the view's own touch handling run as well.
                return false;
        }
    }
}
