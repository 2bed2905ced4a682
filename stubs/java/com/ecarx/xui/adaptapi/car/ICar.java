package com.ecarx.xui.adaptapi.car;

import com.ecarx.xui.adaptapi.car.base.ICarFunction;
import com.ecarx.xui.adaptapi.car.hev.IHev;
import com.ecarx.xui.adaptapi.car.sensor.ISensor;
import com.ecarx.xui.adaptapi.car.userprofile.IUserProfile;

/**
 * Stand-in for the ECARX adapt API's ICar (the car SDK, not served here): the entry to the car's
 * managers. Car.create gives one.
 */
public interface ICar {
    ICarFunction getICarFunction();

    ISensor getSensorManager();

    IHev getHevManager();

    IUserProfile getUserProfileManager();
}
