// Stand-in for the head unit's OneOS API service (com.jallaza.service.oneosapi/.OneOSApiService,
// not served here). Its binder hands out the media center (type 3) and the voice middleware
// (type 2). The start or a test binds BINDER under COMPONENT (Robolectric:
// ShadowApplication.setComponentNameAndServiceForBindService) and drives the source with
// mediaCenter.setSource / voice.trigger.
package com.jallaza.service.oneosapi;

import android.content.ComponentName;
import android.os.IBinder;

import com.jallaza.lib.oneosapi.IServiceManager;

public final class OneOsApiHost extends IServiceManager.Stub {
    public static final ComponentName COMPONENT =
            new ComponentName("com.jallaza.service.oneosapi", "com.jallaza.service.oneosapi.OneOSApiService");

    public final MediaCenterHost mediaCenter = new MediaCenterHost();
    public final VrMiddlewareHost voice = new VrMiddlewareHost();

    @Override
    public IBinder getService(int type) {
        switch (type) {
            case 2:
                return voice;
            case 3:
                return mediaCenter;
            default:
                return null;
        }
    }
}
