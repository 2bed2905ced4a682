package com.ecarx.xui.adaptapi.car;

import android.content.Context;

/**
 * Stand-in for the ECARX adapt API's Car factory (the car SDK, not served here). The car it hands
 * out is the simulated car; it is null while the simulated car is switched off (no car service).
 */
public final class Car {
    private Car() {
    }

    public static ICar create(Context context) {
        SimulatedCar car = SimulatedCar.get();
        return car.isAvailable() ? car : null;
    }
}
