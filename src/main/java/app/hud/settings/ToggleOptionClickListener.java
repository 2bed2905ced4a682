/*
 * Toggles one option flag at a fixed index and asks HudController to redraw the rows, label and
 * enable/disable buttons from the updated flags.
 */
package app.hud.settings;

import android.view.View;
import android.widget.TextView;

import app.lorbeto.HudLayouts;

import com.google.android.material.button.MaterialButton;

public final class ToggleOptionClickListener implements View.OnClickListener {
    public final HudController controller;
    public final boolean[] flags;
    public final int index;
    public final View[] rows;
    public final TextView label;
    public final MaterialButton enableButton;
    public final MaterialButton disableButton;

    public ToggleOptionClickListener(HudController controller, boolean[] flags, int index,
            int[] availModes, View[] rows, TextView label, MaterialButton enableButton,
            MaterialButton disableButton) {
        this.controller = controller;
        this.flags = flags;
        this.index = index;
        this.rows = rows;
        this.label = label;
        this.enableButton = enableButton;
        this.disableButton = disableButton;
    }

    @Override
    public void onClick(View view) {
        int[] am = HudLayouts.layoutModes;
        HudController s = controller;
        s.getClass();
        // Flipped in place, so the array's holder sees the change. For example,
        // {true,true,true,true} with index 2 becomes {true,true,false,true}, which no longer
        // counts as all on.
        flags[index] = !flags[index];
        s.updateToggleState(am, flags, rows, label, enableButton, disableButton);
    }
}
