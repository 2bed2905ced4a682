package com.ecarx.xui.adaptapi.car.hev;

/**
 * Stand-in for the ECARX adapt API's IHev (the car SDK, not served here), the hybrid/EV manager.
 * The app only hands it on, so no member is called.
 */
public interface IHev {
}
