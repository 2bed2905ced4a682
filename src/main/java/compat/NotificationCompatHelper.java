package compat;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;
import android.os.Build;

/** Starts the core service in the foreground (notification 1003) with the types its manifest entry gives. */
public final class NotificationCompatHelper {

    private NotificationCompatHelper() {
    }

    public static void startForegroundCompat(Service service, Notification notification) {
        if (Build.VERSION.SDK_INT >= 29) {
            service.startForeground(1003, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST);
        } else {
            service.startForeground(1003, notification);
        }
    }
}
