package com.google.android.material.datepicker;

/**
 * Stand-in for Material's MaterialDatePicker (not served here): the header toggle switches between
 * calendar and text input.
 */
public class MaterialDatePicker {
    public int inputMode;

    public void toggleInputMode() {
        this.inputMode = this.inputMode == 0 ? 1 : 0;
    }
}
