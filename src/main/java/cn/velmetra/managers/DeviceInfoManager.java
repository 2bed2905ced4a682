/*
 * Reads vehicle identity values from the vehicle Device API, and a product code from a system
 * property, behind one process-wide instance. Each of the four Device-backed getters caches its
 * value in a field that starts at a sentinel (-1 or "Unknown"). On first need it creates the
 * Device lazily through initDevice. If creation or the call fails, the sentinel stays, so a later
 * call tries again. On builds detected as emulators no Device is created, and these four getters
 * keep returning their sentinels.
 */
package cn.velmetra.managers;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import app.lorbeto.AppLog;
import app.lorbeto.SystemPropertyReader;

import com.ecarx.xui.adaptapi.device.Device;

import java.util.Locale;

public class DeviceInfoManager {
   public static volatile DeviceInfoManager instance;
   public final Context context;
   public Device device;
   public String vin = "Unknown";
   public int carType = -1;
   public String vehicleType = "Unknown";
   public int carVehicleType = -1;

    public int getCarVehicleType() {
        // -1 doubles as "not read yet", so if the Device itself reports -1 the lookup repeats on
        // every call.
        if (this.carVehicleType == -1) {
            this.initDevice();
            if (this.device != null) {
                try {
                    this.carVehicleType = this.device.getCarVehicleType();
                }catch (Throwable e){
                    AppLog.error("DeviceInfoManager", "Failed to get CarVehicleType: " + e.getMessage());
                }
            }
        }

        return this.carVehicleType;
    }
   public int getCarType() {
       if (this.carType == -1) {
           this.initDevice();
           if (this.device != null) {
               try {
                   this.carType = this.device.getCarType();
               }catch (Throwable e){
                   AppLog.error("DeviceInfoManager", "Failed to get CarType: " + e.getMessage());
               }
           }
       }

       return this.carType;
   }
   public DeviceInfoManager(Context context) {
      // Keeps the application context rather than the caller's, since the instance lives as long
      // as the process.
      this.context = context.getApplicationContext();
   }

   public static boolean isEmulator() {
      // Any single one of these build markers is enough to count as an emulator.
      return Build.FINGERPRINT.contains("generic") || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK") || Build.BOARD.equals("goldfish") || Build.BOARD.equals("sdk") || Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu") || Build.MANUFACTURER.contains("Google");
   }

   public static DeviceInfoManager getInstance(Context context) {
      // Double-checked locking on the volatile field; only the first caller's context is used and
      // later contexts are ignored.
      if (instance == null) {
         synchronized(DeviceInfoManager.class) {
            if (instance == null) {
               instance = new DeviceInfoManager(context);
            }
         }
      }

      return instance;
   }

   /**
    * Synchronized so concurrent getters create at most one Device; an existing device is reused as
    * is.
    */
   public final synchronized void initDevice() {
      if (this.device != null) {
         return;
      }

       if (isEmulator()) {
           AppLog.warn("DeviceInfoManager", "Running in emulator, skipping Device.create()");
           return;
       }

       try {
          this.device = Device.create(this.context);
          // A null result leaves device null, so the next getter call runs Device.create again.
          if (this.device == null) {
             AppLog.warn("DeviceInfoManager", "Device.create returned null, will retry on next access.");
          }
       } catch (Throwable e) {
          AppLog.error("DeviceInfoManager", "Failed to create Device from OEM API: " + e.getMessage());
       }

   }

    public String getCarCode() {
        String carCode = "";
        final String PROPERTY_KEY = "ro.build.product";
        // The property is read by reflection through a static method handle; if the handle is
        // absent or the call throws, carCode stays empty and "Unknown" is returned.
        if (SystemPropertyReader.getPropertyMethod != null) {
            try {
                carCode = (String) SystemPropertyReader.getPropertyMethod.invoke(null, PROPERTY_KEY, "");
            } catch (Exception ignored) {

            }
        }
        if (TextUtils.isEmpty(carCode)) {
            return "Unknown";
        } else {
            // Keeps the text before the first underscore and upper-cases it with a fixed locale,
            // e.g. "xy12_cn" gives "XY12" and "xy12" also gives "XY12".
            return carCode.contains("_") ? carCode.substring(0, carCode.indexOf("_")).toUpperCase(Locale.US) : carCode.toUpperCase(Locale.US);
        }
    }
   public String getVin() {
      if ("Unknown".equals(this.vin)) {
         this.initDevice();
         if (this.device != null) {
            try {
               this.vin = this.device.getVin();
            }catch (Throwable e) {
               AppLog.error("DeviceInfoManager", "Failed to get VIN: " + e.getMessage());
            }
         }
      }
      return this.vin;
   }

    public String getVehicleType() {
        if ("Unknown".equals(this.vehicleType)) {
            this.initDevice();
            if (this.device != null) {
                try {
                    this.vehicleType = this.device.getVehicleType();
                }catch (Throwable e) {
                    AppLog.error("DeviceInfoManager", "Failed to get VehicleType: " + e.getMessage());
                }
            }
        }

        return this.vehicleType;
    }
}
