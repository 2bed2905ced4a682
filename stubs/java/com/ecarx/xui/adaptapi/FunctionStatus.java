package com.ecarx.xui.adaptapi;

/**
 * Stand-in for the ECARX adapt API's FunctionStatus (the car SDK, not served here): whether a car
 * function or sensor can be used right now.
 */
public enum FunctionStatus {
    active,
    notactive,
    notavailable,
    error
}
