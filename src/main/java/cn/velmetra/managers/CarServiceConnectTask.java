/*
 * Runs CarServiceManager connection work: action 0 retries init, and any other action performs the
 * on-connected setup. The setup fetches the car function interface, a sensor interface and the HEV
 * manager from the connected car, timing each step into a CarServiceTiming record. It marks the
 * manager connected and notifies listeners when at least one of the three was obtained. It
 * schedules another attempt when none was obtained or when an unexpected error escapes.
 */
package cn.velmetra.managers;

import app.lorbeto.AppLog;

public final class CarServiceConnectTask implements Runnable {

    public final int action;
    public final CarServiceManager owner;

    public CarServiceConnectTask(CarServiceManager carServiceManager, int action) {
        this.action = action;
        this.owner = carServiceManager;
    }

    @Override
    public void run() {
        switch (action) {
            case 0:
                // The counter is bumped before init so the log shows the number of the attempt
                // being made; this task does not check it against any limit itself.
                owner.retryCount++;
                AppLog.debug("CarServiceManager", "Retrying Car Service Init (Attempt " + owner.retryCount + "/5)...");
                owner.init();
                break;
            default:
                CarServiceManager carService = owner;
                long methodStart = System.currentTimeMillis();
                CarServiceManager.CarServiceTiming carServiceTiming = new CarServiceManager.CarServiceTiming();

                AppLog.info("CarServiceManager", "[onConnected] START, timestamp=" + methodStart);
                try {
                    // With no car object the setup only logs and returns; it neither retries nor
                    // changes the connected or connecting flags.
                    if (carService.car == null) {
                        AppLog.error("CarServiceManager", "[onConnected] mCar is null, aborting");
                    } else {
                        long t1 = System.currentTimeMillis();
                        carService.carFunction = carService.car.getICarFunction();
                        carServiceTiming.functionMs = System.currentTimeMillis() - t1;
                        AppLog.info("CarServiceManager", "[onConnected] getICarFunction() took " + carServiceTiming.functionMs + "ms, result=" + (carService.carFunction != null ? "OK" : "NULL"));

                        long t2 = System.currentTimeMillis();
                        com.ecarx.xui.adaptapi.car.ICar iCar = carService.car;
                        // If the car object itself implements ISensor it is used directly;
                        // otherwise sensor keeps its prior value and the reflective lookup below
                        // is tried.
                        if (iCar instanceof com.ecarx.xui.adaptapi.car.sensor.ISensor) {
                            carService.sensor = (com.ecarx.xui.adaptapi.car.sensor.ISensor) iCar;
                        }
                        carServiceTiming.sensorCastMs = System.currentTimeMillis() - t2;
                        AppLog.info("CarServiceManager", "[onConnected] ISensor cast took " + carServiceTiming.sensorCastMs + "ms, result=" + (carService.sensor != null ? "OK" : "NULL"));

                        long t3 = System.currentTimeMillis();
                        // Reflection and HEV lookup failures are caught locally so one missing
                        // manager does not abort the others; an exception from getICarFunction
                        // instead reaches the outer catch and triggers a retry.
                        try {
                            if (carService.sensor == null) {
                                carService.sensor = (com.ecarx.xui.adaptapi.car.sensor.ISensor) carService.car.getClass().getMethod("getSensorManager").invoke(carService.car);
                            }
                        } catch (Throwable e) {
                            AppLog.warn("CarServiceManager", "[onConnected] getSensorManager reflection failed: " + e.getMessage());
                        }
                        // When the cast already produced a sensor the reflective call is skipped,
                        // so this timing is near zero.
                        carServiceTiming.sensorManagerMs = System.currentTimeMillis() - t3;
                        AppLog.info("CarServiceManager", "[onConnected] getSensorManager() took " + carServiceTiming.sensorManagerMs + "ms, result=" + (carService.sensor != null ? "OK" : "NULL"));

                        long t4 = System.currentTimeMillis();
                        try {
                            carService.hevManager = carService.car.getHevManager();
                        } catch (Throwable e2) {
                            AppLog.warn("CarServiceManager", "[onConnected] Failed to getHevManager: " + e2.getMessage());
                        }
                        carServiceTiming.hevManagerMs = System.currentTimeMillis() - t4;
                        AppLog.info("CarServiceManager", "[onConnected] getHevManager() took " + carServiceTiming.hevManagerMs + "ms, result=" + (carService.hevManager != null ? "OK" : "NULL"));

                        // Only the case of all three being null counts as failure; for example, a
                        // car with a function interface but no sensor or HEV manager still becomes
                        // connected.
                        if (carService.carFunction == null && carService.sensor == null && carService.hevManager == null) {
                            AppLog.error("CarServiceManager", "[onConnected] Connected but failed to get any managers, retrying...");
                            carService.scheduleRetry();
                        } else {
                            // connected is set and connecting cleared before listeners are
                            // notified, so listeners see the finished state.
                            carService.connected = true;
                            carService.connecting = false;
                            carServiceTiming.totalMs = System.currentTimeMillis() - methodStart;
                            AppLog.info("CarServiceManager", "[onConnected] END - Car AdaptAPI components retrieved successfully, total=" + carServiceTiming.totalMs + "ms");

                            long t5 = System.currentTimeMillis();
                            // Listeners get the timing record as text before notifyMs is filled
                            // in, since that field measures this call.
                            carService.notifyListeners(carServiceTiming.toString());
                            carServiceTiming.notifyMs = System.currentTimeMillis() - t5;
                            AppLog.info("CarServiceManager", "[onConnected] notifyListeners() took " + carServiceTiming.notifyMs + "ms");
                        }
                    }
                } catch (Throwable t) {
                    AppLog.exception("CarServiceManager", "[onConnected] Error during onConnected init", t);
                    carService.scheduleRetry();
                }
                break;
        }
    }
}
