package com.ecarx.xui.adaptapi.car.hev;

/**
 * Stand-in for the ECARX adapt API's ICharging (the car SDK, not served here), the charging side
 * of the HEV manager. The app only hands it on, so no member is called.
 */
public interface ICharging {
}
