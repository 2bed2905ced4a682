package app.values;

import com.google.android.material.datepicker.e_2;

/**
 * Stand-in for Material's CutCornerTreatment (renamed app.values.DerivedValue; not served here);
 * its base, CornerTreatment, was merged into e_2.
 */
public class DerivedValue extends e_2 {
}
