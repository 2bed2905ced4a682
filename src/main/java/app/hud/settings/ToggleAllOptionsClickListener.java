/*
 * Switches the whole set of option flags at once: when all four are on they all go off, otherwise
 * they all go on, and HudController then redraws the rows, label and buttons.
 */
package app.hud.settings;

import android.view.View;
import android.widget.TextView;

import app.lorbeto.HudLayouts;

import com.google.android.material.button.MaterialButton;

public final class ToggleAllOptionsClickListener implements View.OnClickListener {
    public final HudController controller;
    public final boolean[] flags;
    public final View[] rows;
    public final TextView label;
    public final MaterialButton enableButton;
    public final MaterialButton disableButton;

    public ToggleAllOptionsClickListener(HudController controller, boolean[] flags,
            int[] availModes, View[] rows, TextView label, MaterialButton enableButton,
            MaterialButton disableButton) {
        this.controller = controller;
        this.flags = flags;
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
        boolean[] specifyHeight = flags;
        // 全部已开启时全部关闭，否则全部开启
        boolean allEnabled = HudController.countChecked(specifyHeight) == 4;
        boolean newVal = !allEnabled;
        for (int j = 0; j < 4; ++j) {
            // The array is changed in place, so whoever holds the same array sees the new values.
            specifyHeight[j] = newVal;
        }
        MaterialButton enableButton = this.enableButton;
        MaterialButton disableButton = this.disableButton;
        s.updateToggleState(am, specifyHeight, rows, label, enableButton, disableButton);
    }
}
