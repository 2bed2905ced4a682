package app.lorbeto;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.velmetra.R;

import com.google.android.material.button.MaterialButton;

/**
 * The turn-signal simulator behind the home screen's state button: the mode (0 off, 1 left, 2
 * right, 3 hazard) and the running TurnSignalBlinker that flashes the HUD's signal.
 */
public final class SettingsStore {
    public final Context context;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public int mode = 0;
    /** While true the blinker keeps reposting itself. */
    public boolean blinking = false;
    public TurnSignalBlinker blinker;

    public SettingsStore(Context context) {
        this.context = context;
    }

    /**
     * Shows the mode on the button: icon and label.
     */
    public static void setModeIcon(MaterialButton button, int mode) {
        if (button == null) {
            return;
        }
        switch (mode) {
            case 1:
                button.setIconResource(R.drawable.ic_turn_left);
                button.setText("模拟转向(左)");
                return;
            case 2:
                button.setIconResource(R.drawable.ic_turn_right);
                button.setText("模拟转向(右)");
                return;
            case 3:
                button.setIconResource(R.drawable.ic_turn_hazard);
                button.setText("模拟转向(双闪)");
                return;
            default:
                button.setIconResource(R.drawable.ic_turn_off);
                button.setText("模拟转向(关)");
                return;
        }
    }
}
