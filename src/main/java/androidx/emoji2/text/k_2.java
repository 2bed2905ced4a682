package androidx.emoji2.text;

/**
 * R8 merged small runnables under this name; the kinds are the app's own tasks (the areas that
 * own them add their cases here).
 */
public final class k_2 implements Runnable {
    public final int kind;
    public final Object target;
    public final Object first;
    public final Object second;

    public k_2(Object target, Object first, Object second, int kind) {
        this.kind = kind;
        this.target = target;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 1:
                // "我知道了" on a changed notice: the notice (hash first, text second) counts as seen.
                cn.velmetra.activity.MainActivity.saveLastNotice((String) this.first, (String) this.second);
                return;
            case 3: {
                // OK on the auto-hold confirmation: the component is added and the picker closes.
                app.hud.settings.HudController editor = (app.hud.settings.HudController) this.target;
                String componentId = (String) this.first;
                android.app.AlertDialog[] dialogs = (android.app.AlertDialog[]) this.second;
                cn.velmetra.model.HudComponentData data =
                        editor.createComponent(componentId, "AUTO HOLD", 0.0f, 0.0f, true);
                if (data != null) {
                    cn.velmetra.managers.HudManager.getInstance(editor.activity).appendHudComponent(data);
                }
                if (dialogs != null && dialogs[0] != null) {
                    dialogs[0].dismiss();
                }
                return;
            }
            case 6:
                // A verified APK is ready after the silent download: the update dialog offers it
                // (its confirm step installs the cached file without downloading again).
                new cn.velmetra.managers.UpdatePromptAction((cn.velmetra.managers.UpdateManager) this.target,
                        (app.lorbeto.UpdateInfo) this.first, 0).run();
                return;
            case 7: {
                // The foreground download finished with a matching MD5: close progress, install.
                ((android.app.AlertDialog) this.first).dismiss();
                ((cn.velmetra.managers.UpdateManager) this.target).installApk((java.io.File) this.second);
                return;
            }
            case 8: {
                // The foreground download failed: close progress and say why.
                ((android.app.AlertDialog) this.first).dismiss();
                android.app.Activity activity = ((cn.velmetra.managers.UpdateManager) this.target).activity;
                if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                Throwable error = (Throwable) this.second;
                new android.app.AlertDialog.Builder(activity)
                        .setTitle("下载失败")
                        .setMessage("下载更新失败: " + (error != null ? error.getMessage() : ""))
                        .setPositiveButton("确定", null)
                        .show();
                return;
            }
            case 10: {
                // A Flyme dispatch held back 500 ms runs only if Flyme is the OneOS source by now.
                Runnable task = (Runnable) this.first;
                if (app.media.FlymeMediaBridge.isFlymeSourceActive()) {
                    task.run();
                } else {
                    app.lorbeto.AppLog.debug("FlymeMediaBridge", "Drop delayed Flyme dispatch, source is not Flyme: chain="
                            + this.second + ", currentPkg="
                            + cn.velmetra.managers.GeelyOneOsAudioSourceManager.getInstance().getCurrentAppSourcePackageName());
                }
                return;
            }
            case 11: {
                // A logcat cover for "title:artist" goes to the current track, or waits as pending.
                app.media.FlymeMediaBridge bridge = ((app.media.LogcatEventListener) this.target).bridge;
                String songKey = (String) this.first;
                android.graphics.Bitmap cover = (android.graphics.Bitmap) this.second;
                if (songKey == null || cover == null) {
                    return;
                }
                app.media.MediaInfo info = bridge.mediaInfo;
                String title;
                String artist;
                if (info != null && songKey.equals(info.title + ":" + info.artist)) {
                    title = info.title;
                    artist = info.artist;
                } else {
                    int sep = songKey.indexOf(':');
                    title = sep >= 0 ? songKey.substring(0, sep) : songKey;
                    artist = sep >= 0 ? songKey.substring(sep + 1) : "";
                }
                bridge.updateCover(null, null, title, artist, cover);
                return;
            }
            default:
                return;
        }
    }
}
