package app.callbacks;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.lorbeto.AppLog;
import app.lyric.LyricCallback;
import app.lyric.LyricResult;
import app.lyric.TrackMetadata;
import app.media.FlymeMediaBridge;
import cn.velmetra.managers.HudManager;
import cn.velmetra.managers.VehicleSensorManager;
import cn.velmetra.service.VehicleCoreService;

/**
 * A callback holder around one target, used in several roles:
 * <ul>
 *   <li>HudMediaUpdateDispatcher's HUD callback, whose target is the HudManager;</li>
 *   <li>the HUD-shown listener with the VehicleCoreService as target, which refreshes the vehicle
 *   readings once a presentation appears;</li>
 *   <li>the lyric callback of the Flyme media bridge, which broadcasts a found lyric to the app
 *   like the notification listener does;</li>
 *   <li>the push settings' send callback, whose target is the PushSettingsBinder.</li>
 * </ul>
 */
public final class FlymeListener implements HudManager.IHudShowListener, LyricCallback {
    public final Object target;

    public FlymeListener(Object target) {
        this.target = target;
    }

    @Override
    public void onHudShown() {
        if (!(target instanceof VehicleCoreService)) return;
        VehicleCoreService service = (VehicleCoreService) target;
        AppLog.info("VehicleCoreService", "HUD shown, refreshing vehicle values");
        try {
            VehicleSensorManager.getInstance(service).refreshAllValues();
        } catch (Throwable t) {
            AppLog.error("VehicleCoreService", "Failed to refresh vehicle values after HUD shown", t);
        }
    }

    @Override
    public void onLyric(TrackMetadata metadata, LyricResult result) {
        if (!(target instanceof FlymeMediaBridge) || result == null || !result.hasLyric()) return;
        Context context = ((FlymeMediaBridge) target).context;
        String text = result.syncedText;
        if (TextUtils.isEmpty(text)) text = result.plainText;
        Intent i = new Intent("cn.velmetra.MEDIA_LYRIC_UPDATE");
        i.putExtra("media_lyric", text);
        i.putExtra("media_package", result.packageName);
        i.putExtra("media_title", result.title);
        i.putExtra("media_artist", result.artist);
        i.putExtra("media_lyric_source", result.source);
        i.setPackage(context.getPackageName());
        context.sendBroadcast(i);
        AppLog.info("FlymeMediaBridge", "Broadcast Flyme lyric: title=" + result.title + ", source=" + result.source);
    }
}
