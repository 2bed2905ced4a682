package widgets;

import android.view.View;
import android.widget.AdapterView;

import app.hud.settings.HudController;
import cn.velmetra.managers.ConfigManager;

/**
 * The settings spinners' selection listener. kind 2: the return-home delay after the map starts at
 * boot (options 5 s apart from 5 s); kind 3: the HUD song marquee's edge pause.
 */
public final class ItemSelectedListener implements AdapterView.OnItemSelectedListener {

    public final int kind;
    public final Object target;

    public ItemSelectedListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (kind) {
            case 2:
                ConfigManager.getInstance().setInt("boot_launch_map_return_home_delay_second", (position + 1) * 5);
                ConfigManager.getInstance().saveProperties();
                return;
            case 3:
                ((HudController) target).setMarqueePause(position);
                return;
            default:
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
