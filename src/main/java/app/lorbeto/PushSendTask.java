/*
 * Runs a push send off the main thread with Android's AsyncTask and reports the outcome.
 * doInBackground takes the title and content as its two params and calls PushClient.postMessage
 * once, or up to five times with retry on, returning a PushResult. onPostExecute logs the result.
 * If a callback was given, it also hands the result to the settings binder's activity on the UI
 * thread.
 */
package app.lorbeto;

import android.app.Activity;
import android.os.AsyncTask;

import app.callbacks.FlymeListener;
import app.hud.settings.PushSettingsBinder;
import app.ui.TaskRunnable;

public final class PushSendTask extends AsyncTask
{
    public String content;
    /**
     * The latest failed result in retry mode, returned when all five attempts fail.
     */
    public PushResult lastResult;
    public final FlymeListener callback;
    public final PushClient client;
    public final boolean retry;
    public String title;

    public PushSendTask( final PushClient client,  final FlymeListener callback,  final boolean retry) {
        this.client = client;
        this.callback = callback;
        this.retry = retry;
    }

    @Override
    public Object doInBackground( final Object[] params) {
        this.title = (String)params[0];
        this.content = (String)params[1];

        PushResult result;

        if (this.retry) {
            // Five attempts with a 5000 ms sleep only between them, so a full failure sleeps four
            // times, about 20 seconds plus request time.
            for (int i = 1; i <= 5; ++i) {
                try {
                    final PushResult attemptResult = PushClient.postMessage(this.client, this.title, this.content);
                    if (attemptResult.success) {
                        result = attemptResult;
                        return result;
                    }
                    this.lastResult = attemptResult;
                    if (i < 5) {
                        AppLog.warn("WeChatNotification", "Push notification attempt " + i + " failed, retrying in 10 seconds...");
                        Thread.sleep(5000L);
                    }
                }

                catch (InterruptedException ie) {
                    AppLog.error("WeChatNotification", "Push notification retry interrupted", ie);
                    Thread.currentThread().interrupt();
                    return PushResult.failure(-2, "\u91cd\u8bd5\u88ab\u4e2d\u65ad");
                }

                catch (Exception e) {
                    AppLog.error("WeChatNotification", "Push notification attempt " + i + " failed", e);
                    if (i < 5) {
                        try {
                            Thread.sleep(5000L);
                        }
                        catch (InterruptedException ie2) {
                            Thread.currentThread().interrupt();
                            return PushResult.failure(-2, "\u91cd\u8bd5\u88ab\u4e2d\u65ad");
                        }
                    }
                }
            }
            AppLog.error("WeChatNotification", "Push notification failed after 5 attempts");
            result = this.lastResult;
            // Used when no attempt stored a result; falls back to code -1 with a fixed text.
            if (result == null) {
                result = PushResult.failure(-1, "\u53d1\u9001\u5931\u8d25");
            }
        }
        else {
            // Without retry, a single attempt is made; an exception becomes code -1 with its
            // message, or a fixed text when the message is null.
            try {
                result = PushClient.postMessage(this.client, this.title, this.content);
            }
            catch (Exception e3) {
                AppLog.error("WeChatNotification", "Push notification failed", e3);
                String msg = e3.getMessage();
                if (msg == null) {
                    msg = "\u53d1\u9001\u5f02\u5e38";
                }
                result = PushResult.failure(-1, msg);
            }
        }
        return result;
    }

    @Override
    public void onPostExecute( final Object obj) {
        final PushResult result = (PushResult)obj;
        if (result.success) {
            AppLog.info("WeChatNotification", "Push notification sent successfully");
        }
        else {
            AppLog.error("WeChatNotification", "Failed to send push notification: " + result.code + ", " + result.message);
        }
        if (this.callback != null) {
            // The callback's target must be a PushSettingsBinder; the result is passed on in a
            // TaskRunnable with action 7.
            final PushSettingsBinder binder = (PushSettingsBinder) this.callback.target;
            ((Activity)binder.activity).runOnUiThread(new TaskRunnable(binder, 7, result));
        }
    }
}
