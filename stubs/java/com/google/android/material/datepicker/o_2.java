package com.google.android.material.datepicker;

/**
 * Stand-in for Material's MaterialDatePicker (renamed o_2; not served here): F0 is the input-mode
 * counter read before the header toggle, I() switches between calendar and text input.
 */
public class o_2 {
    public static int F0;
    public int inputMode;

    public void I() {
        this.inputMode = this.inputMode == 0 ? 1 : 0;
    }
}
