/*
 * Holds the widgets of a push-notification settings panel and copies their state into PushClient
 * and its SharedPreferences. saveConfig reads the token field and five switches, treating a
 * missing widget as an empty token or an unchecked switch. It writes the values to the PushClient
 * singleton for the activity, stores them under fixed preference keys with apply(), and logs the
 * result without the token text. The click and check listeners in this package call saveConfig
 * after each change, and buildState packs the twelve fields into a PanelState.
 */
package app.hud.settings;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;

import com.google.android.material.datepicker.e_2;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;

import app.lorbeto.AppLog;
import app.lorbeto.PushClient;
import app.values.DerivedValue;
import app.values.MutableValue;
import app.values.PanelState;
import app.values.ScalarValue;
import app.values.SizeValue;
import app.values.ValueHolder;

public final class PushSettingsBinder {
    /**
     * Fields are typed Object and cast where used: activity to Activity, panel to View, tokenInput
     * to TextInputEditText, the five switch fields to SwitchMaterial and statusText to TextView.
     */
    public Object activity;
    public Object bootSwitch;
    public Object collapseAnimator;
    public Object detailsContainer;
    public Object engineOffSwitch;
    public Object expandAnimator;
    public Object ignitionSwitch;
    public Object masterSwitch;
    public Object panel;
    public Object parkingSwitch;
    public Object statusText;
    public Object tokenInput;

    public PushSettingsBinder() {
        this.activity = new MutableValue();
        this.panel = new MutableValue();
        this.detailsContainer = new MutableValue();
        this.masterSwitch = new MutableValue();
        this.ignitionSwitch = new ScalarValue(0.0f);
        this.engineOffSwitch = new ScalarValue(0.0f);
        this.bootSwitch = new ScalarValue(0.0f);
        this.parkingSwitch = new ScalarValue(0.0f);
        this.tokenInput = e_2.createDefaultEdgeTreatment();
        this.expandAnimator = e_2.createDefaultEdgeTreatment();
        this.collapseAnimator = e_2.createDefaultEdgeTreatment();
        this.statusText = e_2.createDefaultEdgeTreatment();
    }

    public static void detachValue(e_2 valueHolder) {
        if (valueHolder instanceof MutableValue) {
            ((MutableValue) valueHolder).getClass();
        } else if (valueHolder instanceof DerivedValue) {
            ((DerivedValue) valueHolder).getClass();
        }
    }

    /**
     * The first four fields become the value slots, the four event switches the size slots and the
     * last four the holder slots; references are copied and no new holders are created.
     */
    public final PanelState buildState() {
        PanelState panelState = new PanelState(0);
        panelState.firstValue = (e_2) this.activity;
        panelState.secondValue = (e_2) this.panel;
        panelState.thirdValue = (e_2) this.detailsContainer;
        panelState.fourthValue = (e_2) this.masterSwitch;
        panelState.firstSize = (SizeValue) this.ignitionSwitch;
        panelState.secondSize = (SizeValue) this.engineOffSwitch;
        panelState.thirdSize = (SizeValue) this.bootSwitch;
        panelState.fourthSize = (SizeValue) this.parkingSwitch;
        panelState.firstHolder = (ValueHolder) this.tokenInput;
        panelState.secondHolder = (ValueHolder) this.expandAnimator;
        panelState.thirdHolder = (ValueHolder) this.collapseAnimator;
        panelState.fourthHolder = (ValueHolder) this.statusText;
        return panelState;
    }

    public final void saveConfig() {
        String token;
        boolean master;
        boolean ignition;
        boolean engineOff;
        boolean boot;
        // Nothing is saved until a panel has been set.
        if ((View) this.panel == null) return;
        Object tokenObj = this.tokenInput;
        if (((TextInputEditText) tokenObj) != null) {
            token = ((TextInputEditText) tokenObj).getText().toString();
        } else {
            token = "";
        }
        Object masterObj = this.masterSwitch;
        if (((SwitchMaterial) masterObj) != null) {
            master = ((SwitchMaterial) masterObj).isChecked();
        } else {
            master = false;
        }
        Object ignitionObj = this.ignitionSwitch;
        if (((SwitchMaterial) ignitionObj) != null) {
            ignition = ((SwitchMaterial) ignitionObj).isChecked();
        } else {
            ignition = false;
        }
        Object engineOffObj = this.engineOffSwitch;
        if (((SwitchMaterial) engineOffObj) != null) {
            engineOff = ((SwitchMaterial) engineOffObj).isChecked();
        } else {
            engineOff = false;
        }
        Object bootObj = this.bootSwitch;
        if (((SwitchMaterial) bootObj) != null) {
            boot = ((SwitchMaterial) bootObj).isChecked();
        } else {
            boot = false;
        }
        Object parkingObj = this.parkingSwitch;
        boolean parking;
        if (((SwitchMaterial) parkingObj) != null) {
            parking = ((SwitchMaterial) parkingObj).isChecked();
        } else {
            parking = false;
        }
        // All six values go to the shared PushClient instance before they are persisted, so code
        // reading the client sees them without reloading preferences.
        PushClient pushClient = PushClient.getInstance((Activity) this.activity);
        pushClient.getClass();
        pushClient.token = token != null ? token : "";
        pushClient.masterSwitch = master;
        pushClient.bootEvent = boot;
        pushClient.ignitionEvent = ignition;
        pushClient.parkingEvent = parking;
        pushClient.engineOffEvent = engineOff;
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so saving does not block the UI thread.
        SharedPreferences.Editor editor = pushClient.prefs.edit();
        editor.putString("token", pushClient.token);
        editor.putBoolean("master_switch", pushClient.masterSwitch);
        editor.putBoolean("boot_event", pushClient.bootEvent);
        editor.putBoolean("ignition_event", pushClient.ignitionEvent);
        editor.putBoolean("parking_event", pushClient.parkingEvent);
        editor.putBoolean("engine_off_event", pushClient.engineOffEvent);
        editor.apply();
        AppLog.info("WeChatNotification", "Push config saved");
        // Only whether a token is present is logged, as true or false, never the token itself.
        AppLog.info("WeChatNotification", "Push config updated and saved: master=" + master + ", token=" + (!pushClient.token.isEmpty()));
    }

    /**
     * Leaves every field null, unlike the no-argument constructor.
     */
    public PushSettingsBinder(int i) {}
}
