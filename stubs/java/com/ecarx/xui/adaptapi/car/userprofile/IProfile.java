package com.ecarx.xui.adaptapi.car.userprofile;

/**
 * Stand-in for the ECARX adapt API's IProfile (the car SDK, not served here): one driver profile.
 */
public interface IProfile {
    /**
     * Gives defaultValue when the profile holds no value for the function.
     */
    int getProfileFuncValue(int functionId, int defaultValue);
}
