package com.ecarx.xui.adaptapi.car.sensor;

import com.ecarx.xui.adaptapi.FunctionStatus;

/**
 * Stand-in for the ECARX adapt API's ISensor (the car SDK, not served here): value sensors (a
 * float, such as the speed) and event sensors (an int code, such as the gear), each with a type
 * code, and listeners for their changes. The type codes and event values are the SDK's constants.
 */
public interface ISensor {
    // Value sensors (getSensorLatestValue)
    int SENSOR_TYPE_CAR_SPEED = 0x100100;                 // km/h
    int SENSOR_TYPE_RPM = 0x100200;
    int SENSOR_TYPE_FUEL_LEVEL = 0x100300;                // litres
    int SENSOR_TYPE_FUEL_LEVEL_PERCENT = 0x100400;        // %
    int SENSOR_TYPE_ENDURANCE_MILEAGE = 0x100500;         // km
    int SENSOR_TYPE_TEMPERATURE_INDOOR = 0x100600;        // °C
    int SENSOR_TYPE_TEMPERATURE_AMBIENT = 0x100700;       // °C
    int SENSOR_TYPE_ODOMETER = 0x100800;                  // km
    int SENSOR_TYPE_INSTANT_FUEL_CONSUMPTION = 0x100900;  // L/100km
    int SENSOR_TYPE_AVERAGE_FUEL_CONSUMPTION = 0x100A00;  // L/100km
    int SENSOR_TYPE_TRIP_FUEL_CONSUMPTION = 0x100B00;     // L/100km since start
    int SENSOR_TYPE_LIGHT_INTENSITY = 0x100C00;           // lux
    int SENSOR_TYPE_EV_ENDURANCE_MILEAGE = 0x100D00;      // km
    int SENSOR_TYPE_EV_BATTERY_LEVEL = 0x100E00;          // %
    /** Tyre pressure (kPa) of wheel i (0 front left, 1 front right, 2 rear left, 3 rear right) is at + i. */
    int SENSOR_TYPE_TYRE_PRESSURE = 0x101100;
    /** Tyre temperature (°C) of wheel i is at + i. */
    int SENSOR_TYPE_TYRE_TEMPERATURE = 0x101200;

    // Event sensors (getSensorEvent)
    int SENSOR_TYPE_GEAR = 0x200200;
    int SENSOR_TYPE_IGNITION_STATE = 0x200300;
    int SENSOR_TYPE_SEAT_OCCUPATION_PASSENGER = 0x200500; // 1 = occupied
    int SENSOR_TYPE_PT_GEAR_ACTUAL = 0x200600;            // engaged gear number in M/D

    // Gear events
    int GEAR_NEUTRAL = 2097680;
    int GEAR_DRIVE = 2097696;
    int GEAR_PARK = 2097712;
    int GEAR_REVERSE = 2097728;

    // Ignition events
    int IGNITION_STATE_UNKNOWN = 2097408;
    int IGNITION_STATE_LOCK = 2097409;
    int IGNITION_STATE_OFF = 2097410;
    int IGNITION_STATE_ACC = 2097411;
    int IGNITION_STATE_ON = 2097412;
    int IGNITION_STATE_START = 2097413;
    int IGNITION_STATE_DRIVING = 2097415;

    interface ISensorListener {
        void onSensorEventChanged(int sensorType, int event);

        void onSensorValueChanged(int sensorType, float value);

        void onSensorSupportChanged(int sensorType, FunctionStatus status);
    }

    float getSensorLatestValue(int sensorType);

    int getSensorEvent(int sensorType);

    FunctionStatus isSensorSupported(int sensorType);

    boolean registerListener(ISensorListener listener, int sensorType);

    void unregisterListener(ISensorListener listener);
}
