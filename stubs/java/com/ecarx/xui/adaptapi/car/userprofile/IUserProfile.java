package com.ecarx.xui.adaptapi.car.userprofile;

/**
 * Stand-in for the ECARX adapt API's IUserProfile (the car SDK, not served here): the car's driver
 * profiles, each holding function values by function id.
 */
public interface IUserProfile {
    int getCurrentId();

    IProfile getUserProfileData(int profileId);
}
