/*
 * Handles the two buttons of the push settings panel, chosen by kind. Kind 0 saves the
 * configuration and shows a short toast. Any other kind saves, clears the status text and sends a
 * test notification through PushClient. With an empty token nothing is sent; instead a failure
 * result with code -1 is posted to the UI thread through a TaskRunnable.
 */
package app.hud.settings;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.lorbeto.AppLog;
import app.lorbeto.PushClient;
import app.lorbeto.PushResult;
import app.callbacks.FlymeListener;
import app.ui.TaskRunnable;

public final class SettingsClickListener implements View.OnClickListener {
    public final int kind;
    public final PushSettingsBinder settings;

    public SettingsClickListener(PushSettingsBinder settings, int kind) {
        this.kind = kind;
        this.settings = settings;
    }

    @Override
    public final void onClick(View v) {
        int i = kind;
        PushSettingsBinder wechatNotificationManager = settings;
        switch (i) {
            case 0:
                wechatNotificationManager.saveConfig();
                // Duration 0 is Toast.LENGTH_SHORT.
                Toast.makeText((Activity) wechatNotificationManager.activity, "配置已保存", 0).show();
                break;
            default:
                // Saving first makes the test use the token currently in the field, not the one
                // stored earlier.
                wechatNotificationManager.saveConfig();
                TextView textView = (TextView) wechatNotificationManager.statusText;
                if (textView != null) {
                    // The status text is hidden and emptied before the attempt, so an old result
                    // does not stay on screen.
                    textView.setVisibility(View.INVISIBLE);
                    ((TextView) wechatNotificationManager.statusText).setText("");
                }
                PushClient pushClient = PushClient.getInstance((Activity) wechatNotificationManager.activity);
                // Passed to sendAsync as the callback for the test send.
                FlymeListener listener = new FlymeListener(wechatNotificationManager);
                if (pushClient.token.isEmpty()) {
                    AppLog.error("WeChatNotification", "Token empty, cannot send test notification");
                    PushResult result = PushResult.failure(-1, "Token为空");
                    ((Activity) wechatNotificationManager.activity).runOnUiThread(new TaskRunnable(wechatNotificationManager, 7, result));
                } else {
                    AppLog.info("WeChatNotification", "Sending test notification (no retry): 测试");
                    pushClient.sendAsync("测试", "这是一条来自领克OSN车机助手的消息，收到此消息说明配置已生效！", listener, false);
                }
                break;
        }
    }
}
