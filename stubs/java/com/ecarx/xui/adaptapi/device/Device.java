package com.ecarx.xui.adaptapi.device;

import android.content.Context;

import com.ecarx.xui.adaptapi.car.SimulatedCar;

/**
 * Stand-in for the ECARX adapt API's Device (the car SDK, not served here): the head unit's
 * vehicle identity. Its values are the simulated car's; null while that car is switched off.
 */
public class Device {
    public final SimulatedCar car;

    public Device(SimulatedCar car) {
        this.car = car;
    }

    public static Device create(Context context) {
        SimulatedCar car = SimulatedCar.get();
        return car.isAvailable() ? new Device(car) : null;
    }

    public String getVin() {
        return car.vin;
    }

    public int getCarType() {
        return car.carType;
    }

    public String getVehicleType() {
        return car.vehicleType;
    }

    public int getCarVehicleType() {
        return car.carVehicleType;
    }
}
