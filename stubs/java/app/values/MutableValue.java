package app.values;

import com.google.android.material.datepicker.e_2;

/**
 * Stand-in for Material's RoundedCornerTreatment (renamed app.values.MutableValue; not served
 * here); its base, CornerTreatment, was merged into e_2.
 */
public class MutableValue extends e_2 {
}
