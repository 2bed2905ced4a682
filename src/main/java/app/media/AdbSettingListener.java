/*
 * Closes the wireless ADB link when its preference switch is turned off. A failure while closing
 * is swallowed, and the helper is marked disconnected either way. Other keys, and turning the
 * switch on, are ignored.
 */
package app.media;

import android.content.SharedPreferences;

import app.lorbeto.PermissionHelper;

import cn.velmetra.service.KeepAliveAccessibilityService;

import com.tananaev.adblib.AdbConnection;

public final class AdbSettingListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final KeepAliveAccessibilityService service;
    public AdbSettingListener(KeepAliveAccessibilityService s) {
        this.service = s;
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        KeepAliveAccessibilityService currentInstance = KeepAliveAccessibilityService.instance;

        // Only a change to false acts here. A missing key also reads as false, so removing the
        // preference closes the link too.
        if ("adb_wireless_enabled".equals(key) && !sp.getBoolean(key, false)) {
            PermissionHelper ph = PermissionHelper.getInstance(this.service);
            AdbConnection connection = ph.adbConnection;
            if (connection != null) {
                try {
                    connection.close();
                }
                catch (Exception e) {
                    /* Empty! */
                }
            }
            // This is reached even when there was no connection or close() threw, so this branch
            // always ends with the flag false.
            ph.connected.set(false);
        }
    }
}
