/*
 * Sends the user to the home screen by starting the MAIN/HOME activity; the timestamp only appears
 * in the log.
 */
package cn.velmetra.managers;

import android.content.Context;
import android.content.Intent;

import app.lorbeto.AppLog;

public final class HomeReturnTask implements Runnable {

    public final long timestamp;
    public final Context context;

    public HomeReturnTask(long timestamp, Context context) {
        this.timestamp = timestamp;
        this.context = context;
    }

    @Override
    public void run() {
        AppLog.info("AppLaunchManager", "[EXECUTE] Returning to home at +" + timestamp + "ms");
        Intent launchIntent = new Intent("android.intent.action.MAIN");
        launchIntent.addCategory("android.intent.category.HOME");
        // FLAG_ACTIVITY_NEW_TASK is required because the context may not be an Activity.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launchIntent);
        AppLog.debug("AppLaunchManager", "Home screen activated");
    }
}
