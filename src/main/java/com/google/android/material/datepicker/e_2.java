package com.google.android.material.datepicker;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Trace;

import app.values.ValueHolder;

/**
 * R8 merged several classes under this name: Kotlin's null-check and equality helpers (statics),
 * the base of the task executors, Material's corner treatment and font callback, and the app's
 * own helper statics (other areas add theirs here).
 */
public class e_2 {

    public e_2() {
    }

    // --- library halves ---

    /** Font callback: the font was retrieved. */
    public void h0(Typeface typeface) {
    }

    /** Callback with a result value. */
    public void g0(Object value) {
    }

    /** Intrinsics.areEqual */
    public static boolean f(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Intrinsics.checkNotNull */
    public static void m(Object obj) {
        if (obj == null) {
            throw new NullPointerException();
        }
    }

    /** Intrinsics.checkNotNullExpressionValue */
    public static void o(Object obj, String expression) {
        if (obj == null) {
            throw new NullPointerException(expression + " must not be null");
        }
    }

    /** Intrinsics.checkNotNullParameter */
    public static void p(Object obj, String paramName) {
        if (obj == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + paramName);
        }
    }

    /** TraceCompat.isEnabled */
    public static boolean V() {
        return Build.VERSION.SDK_INT >= 29 && Trace.isEnabled();
    }

    /** MaterialShapeUtils.createDefaultEdgeTreatment */
    public static ValueHolder z() {
        return new ValueHolder();
    }

    // --- app statics (added by the areas that own them) ---
}
