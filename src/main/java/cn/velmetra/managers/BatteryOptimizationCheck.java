/*
 * Reports on each call whether the power manager exempts the activity's package from battery
 * optimizations, in the form PermissionRecheckTask accepts as its check.
 */
package cn.velmetra.managers;

import android.os.PowerManager;

import cn.velmetra.activity.MainActivity;

import java.util.function.BooleanSupplier;

/** BooleanSupplier: battery optimization ignored for this app (MainActivity). */
public final class BatteryOptimizationCheck implements BooleanSupplier {

    public final PowerManager powerManager;
    public final MainActivity activity;

    public BatteryOptimizationCheck(PowerManager powerManager, MainActivity activity) {
        this.powerManager = powerManager;
        this.activity = activity;
    }

    @Override
    public final boolean getAsBoolean() {
        String packageName = activity.getPackageName();
        // Nothing is cached, so a change made in system settings is seen on the next call.
        return powerManager.isIgnoringBatteryOptimizations(packageName);
    }
}
