package com.ecarx.xui.adaptapi.car.base;

import com.ecarx.xui.adaptapi.FunctionStatus;

/**
 * Stand-in for the ECARX adapt API's ICarFunction (the car SDK, not served here): int and float
 * ("customize") function values by function id and zone, and watchers for their changes. The zone
 * Integer.MIN_VALUE is the whole car.
 */
public interface ICarFunction {
    int ZONE_ALL = Integer.MIN_VALUE;

    interface IFunctionValueWatcher {
        void onCustomizeFunctionValueChanged(int functionId, int zone, float value);

        void onFunctionChanged(int functionId);

        void onFunctionValueChanged(int functionId, int zone, int value);

        void onSupportedFunctionStatusChanged(int functionId, int zone, FunctionStatus status);

        void onSupportedFunctionValueChanged(int functionId, int[] values);
    }

    int getFunctionValue(int functionId);

    int getFunctionValue(int functionId, int zone);

    float getCustomizeFunctionValue(int functionId);

    float getCustomizeFunctionValue(int functionId, int zone);

    boolean setFunctionValue(int functionId, int zone, int value);

    FunctionStatus isFunctionSupported(int functionId);

    boolean registerFunctionValueWatcher(int[] functionIds, IFunctionValueWatcher watcher);

    boolean unregisterFunctionValueWatcher(IFunctionValueWatcher watcher);
}
