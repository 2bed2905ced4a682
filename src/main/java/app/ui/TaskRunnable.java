/*
 * Holds one deferred UI, media, settings or logging action and runs it later through a single
 * Runnable. The action is picked by the integer kind: run() switches on it, casts target and
 * argument to the types that branch expects, and returns after that one branch. Branches change
 * state owned by the objects they are handed, such as activity views, the Flyme media bridge's
 * current MediaInfo, or the static overlay view in UiState. Kinds 0 to 19 have their own branches,
 * and any other value falls through to the error broadcast to a listener list.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.profileinstaller.ProfileInstallerInitializer;
import androidx.recyclerview.widget.RecyclerView;

import cn.velmetra.activity.ActivationActivity;
import cn.velmetra.activity.MainActivity;
import cn.velmetra.managers.ConfigManager;
import cn.velmetra.managers.CoverUpdateTask;
import cn.velmetra.managers.HudManager;
import cn.velmetra.managers.hud.HudDisplayModeController;
import cn.velmetra.managers.scene.SceneAutomationDecision;
import cn.velmetra.managers.scene.SceneAutomationManager;
import cn.velmetra.model.HudComponentData;
import cn.velmetra.service.BootReceiver;
import cn.velmetra.view.HudComponentRenderer;

import app.hud.settings.HudController;
import app.hud.settings.PushSettingsBinder;
import app.lorbeto.AdbOperationLock;
import app.lorbeto.AppLog;
import app.lorbeto.NoticeListener;
import app.lorbeto.PermissionHelper;
import app.lorbeto.PushResult;
import app.lorbeto.AdbShellTask;
import app.lorbeto.UpdateInfo;
import app.media.FlymeMediaBridge;
import app.media.LogcatEventListener;
import app.media.MediaInfo;
import app.ui.state.UiState;
import geely.map.GeelyMapService;
import geely.map.MapCallbackStub;
import app.os.MainThreads;
import app.logging.LogHelper;
import app.compat.ColorResolver;

import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;
import cn.velmetra.R;

// Runs one of several deferred actions, selected by kind, on the given target and argument.
public final class TaskRunnable implements Runnable {
    /**
     * Selects the branch in run(). Nothing checks it against target and argument, so a kind paired
     * with the wrong object types fails with a ClassCastException only when run() executes.
     */
    public final int kind;
    public final Object target;
    public final Object argument;

    /**
     * Parameters come in the order target, kind, argument, which is not the order of the fields.
     */
    public TaskRunnable(Object target, int kind, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                OptionClickListener clickListener = (OptionClickListener) target;
                Runnable action = (Runnable) argument;
                clickListener.getClass();
                // afterRun sits in the finally block, so it runs even when the action throws. The
                // exception still propagates to whoever called run().
                try {
                    action.run();
                    return;
                } finally {
                    clickListener.afterRun();
                }
            case 1:
                ((com.google.android.material.datepicker.e_2) target).onFontRetrieved((Typeface) argument);
                return;
            case 2:
                ProfileInstallerInitializer initializer = (ProfileInstallerInitializer) target;
                Context context = (Context) argument;
                initializer.getClass();
                // Posts a ToastTask to the main looper after 5000 ms plus nextInt(1000), giving a
                // delay from 5000 to 5999 ms.
                MainThreads.createAsync(Looper.getMainLooper()).postDelayed(new ToastTask(context, 1),
                        new Random().nextInt(Math.max(1000, 1)) + 5000L);
                return;
            case 3:
                ActivationActivity activity = (ActivationActivity) target;
                String input = (String) argument;
                // The code is upper-cased with Locale.US before it is checked, so "abc12" and
                // "ABC12" are verified the same way.
                boolean valid = activity.activationManager.verifyAndActivateWithCode(input.toUpperCase(Locale.US));
                // The progress bar is hidden and both buttons are enabled again before the result
                // is looked at, so the screen is usable again whether activation worked or not.
                activity.progressBar.setVisibility(View.GONE);
                activity.activateButton.setEnabled(true);
                try {
                    activity.activateButton.setText("立即激活");
                } catch (Throwable ignored) {
                }
                activity.exitButton.setEnabled(true);
                if (valid) {
                    Toast.makeText(activity, "激活成功", Toast.LENGTH_SHORT).show();
                    // Success closes the activity, and none of the failure display below runs.
                    activity.finish();
                    return;
                }
                try {
                    long remainingLockMs = activity.activationManager.getActivationLockRemainingMillis();
                    // A positive remaining lock time takes priority over the generic failure text.
                    // The message and its formatted duration go to a long toast and, if present,
                    // to the red status line.
                    if (remainingLockMs > 0) {
                        String msg = "激活失败，已触发限制，剩余 " + ActivationActivity.formatDuration(remainingLockMs);
                        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                        if (activity.statusText != null) {
                            activity.statusText.setText(msg);
                            activity.statusText.setTextColor(ColorResolver.getColor(activity, R.color.red));
                            activity.statusText.setVisibility(View.VISIBLE);
                        }
                    } else if (activity.statusText != null) {
                        // Only the generic failure path fades the status text in, with an alpha
                        // animation from 0 to 1 over 300 ms.
                        try {
                            activity.statusText.setText(activity.getString(R.string.activation_failed));
                            activity.statusText.setTextColor(ColorResolver.getColor(activity, R.color.red));
                            activity.statusText.setVisibility(View.VISIBLE);
                            AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                            fadeIn.setDuration(300);
                            activity.statusText.startAnimation(fadeIn);
                        } catch (Throwable t) {
                            AppLog.error("ActivationActivity", "Failed to show activation failure message", t);
                        }
                    }
                } catch (Throwable failure) {
                    LogHelper.appendMessageAndLog(failure,
                            new StringBuilder("Error while handling activation failure display: "), "ActivationActivity");
                }
                return;
            case 4:
                SharedPreferences sp = (SharedPreferences) target;
                String version = (String) argument;
                // apply() writes the preference asynchronously and returns without waiting for the
                // disk write.
                sp.edit().putString("last_seen_update_version", version).apply();
                return;
            case 5:
                MainActivity mainActivity = (MainActivity) target;
                ScrollView sv = (ScrollView) argument;
                // Caps the scroll view at 42% of the screen height. With heightPixels 2000,
                // maxHeight is 840, so a 1200 px scroll view is set to 840 and a 600 px one is
                // left as is.
                int maxHeight = (int) (mainActivity.getResources().getDisplayMetrics().heightPixels * 0.42f);
                if (sv.getHeight() > maxHeight) {
                    ViewGroup.LayoutParams scrollParams = sv.getLayoutParams();
                    scrollParams.height = maxHeight;
                    sv.setLayoutParams(scrollParams);
                }
                return;
            case 6:
                HudController hudController = (HudController) target;
                // The dialog is read from the first slot of this one-element array when run()
                // executes, so it is whatever was stored there by then. A null slot is skipped.
                AlertDialog[] boxRef = (AlertDialog[]) argument;
                hudController.getClass();
                // Builds the lyric preview component in one-line or two-line form, depending on
                // the "hud_song_lyric_two_line_enabled" config flag, which defaults to false.
                HudComponentData lyricPreviewData = hudController.createComponent(
                        "song_lyric",
                        HudComponentRenderer.buildSongLyricPreviewText(
                                ConfigManager.getInstance().getBoolean("hud_song_lyric_two_line_enabled", false)),
                        0f,
                        0f,
                        true);
                Context appCtx = hudController.activity;
                // The preview component is appended only when createComponent returned one; the
                // rebroadcast request is sent either way.
                if (lyricPreviewData != null) {
                    HudManager.getInstance(appCtx).appendHudComponent(lyricPreviewData);
                }
                appCtx.sendBroadcast(new Intent("cn.velmetra.ACTION_REQUEST_MEDIA_REBROADCAST"));
                AlertDialog localBox = boxRef[0];
                if (localBox != null) {
                    localBox.dismiss();
                }
                return;
            case 7:
                PushSettingsBinder binder = (PushSettingsBinder) target;
                PushResult result = (PushResult) argument;
                // When statusText is null, nothing is shown for either outcome.
                TextView statusTvBinder = (TextView) binder.statusText;
                if (statusTvBinder != null) {
                    if (result.success) {
                        statusTvBinder.setText("已发送测试消息");
                        ((TextView) binder.statusText).setVisibility(View.VISIBLE);
                    } else {
                        // Builds the failure text from the result code and adds the message after
                        // a space only when it is non-empty. For example, code 401 with message
                        // "denied" gives the code followed by " denied".
                        String msgTail = "发送失败，错误：" + result.code;
                        String maybe = result.message;
                        if (maybe != null && !maybe.isEmpty()) {
                            msgTail += " " + maybe;
                        }
                        ((TextView) binder.statusText).setText(msgTail);
                        ((TextView) binder.statusText).setVisibility(View.VISIBLE);
                    }
                }
                return;
            case 8:
                Context ctx = (Context) target;
                RecyclerView rv = (RecyclerView) argument;
                try {
                    // Limits the list to 70% of the screen. With heightPixels 2000 the cap is
                    // 1400, and only a list measured taller than that gets a fixed height. Any
                    // exception here is swallowed.
                    int screenHeight = (int) (ctx.getResources().getDisplayMetrics().heightPixels * 0.7f);
                    if (rv.getMeasuredHeight() > screenHeight) {
                        ViewGroup.LayoutParams lp = rv.getLayoutParams();
                        lp.height = screenHeight;
                        rv.setLayoutParams(lp);
                    }
                } catch (Exception ignored) {
                }
                return;
            case 9:
                Context svCtx = (Context) target;
                Bitmap bitmap = (Bitmap) argument;
                ImageView imageView = UiState.imageView;
                // Without a WindowManager the bitmap is dropped and no overlay is made.
                WindowManager wm = (WindowManager) svCtx.getSystemService(Context.WINDOW_SERVICE);
                if (wm == null) return;
                // UiState.loading is set only after addView succeeds. Later runs then reuse the
                // existing overlay and just swap its bitmap, while a failed addView leaves it
                // false so the next run tries to add a view again.
                if (!UiState.loading) {
                    UiState.imageView = new ImageView(svCtx);
                    UiState.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    UiState.imageView.setBackgroundColor(0xff222222);
                    // A 50 by 50 overlay that cannot take focus or touches, placed 20 px in from
                    // the top-right corner by the gravity and x/y settings below.
                    WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams(
                            50, 50,
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                            -3);
                    wmlp.gravity = Gravity.TOP | Gravity.END;
                    wmlp.x = 20;
                    wmlp.y = 20;

                    try {
                        wm.addView(UiState.imageView, wmlp);
                        UiState.loading = true;
                    } catch (Throwable t) {
                        // ignore
                    }
                }
                if (UiState.imageView != null) {
                    UiState.imageView.setImageBitmap(bitmap);
                }
                return;
            case 10:
                SceneAutomationManager sceneManager = (SceneAutomationManager) target;
                SceneAutomationDecision.Result decision = (SceneAutomationDecision.Result) argument;
                sceneManager.getClass();
                // Passes the decision's target mode and reason together with the mode the display
                // controller currently targets.
                sceneManager.executeHudMode(decision.getTargetMode(), decision.getReason(), HudDisplayModeController.getInstance(sceneManager.context).getTargetMode());
                return;
            case 11:
                BootReceiver brThis = (BootReceiver) target;
                Context ctx2 = (Context) argument;
                brThis.getClass();
                try {
                    Intent homeIntent = new Intent("android.intent.action.MAIN");
                    homeIntent.addCategory("android.intent.category.HOME");
                    // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a context that
                    // is not an Activity, as in a receiver.
                    homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx2.startActivity(homeIntent);
                    AppLog.info("BootReceiver", "[BOOT] Returned to home after boot map launch");
                } catch (Exception e) {
                    AppLog.error("BootReceiver", "[BOOT] Failed to return home after boot map launch", e);
                }
                return;
            case 12:
                FlymeMediaBridge bridge = (FlymeMediaBridge) target;
                String pkg = (String) argument;
                bridge.getClass();
                AppLog.info("FlymeMediaBridge", "Flyme source focus changed: focused=false, pkg=" + pkg);
                AppLog.debug("FlymeMediaBridge", "Preserve Flyme media identity on source leave: info=" + bridge.mediaInfo + ", logcatIsPlaying=" + bridge.logcatPlaying);
                // Clears the playing state, timeline and lyric but leaves title, artist and album
                // in place, so the track identity survives leaving the source. Dispatch is then
                // switched off through active.
                if (bridge.mediaInfo != null) {
                    bridge.mediaInfo.playing = false;
                    bridge.mediaInfo.durationMs = 0;
                    bridge.mediaInfo.positionMs = 0;
                    bridge.mediaInfo.lyricSource = null;
                    bridge.mediaInfo.lyric = null;
                }
                bridge.logcatPlaying = false;
                bridge.active = false;
                bridge.currentLyric = null;
                AppLog.info("FlymeMediaBridge", "OneOS source left Flyme, disabled Flyme media dispatch: pkg=" + pkg);
                return;
            case 13:
                LogcatEventListener logcatListener = (LogcatEventListener) target;
                String lyric = (String) argument;
                FlymeMediaBridge logBridge = logcatListener.bridge;
                logBridge.getClass();
                // Empty lyric lines are ignored.
                if (TextUtils.isEmpty(lyric)) {
                    return;
                }
                // Logcat lyrics are dropped while the bridge is active and playback is active with
                // existing media info, so they do not override that state.
                if (logBridge.mediaInfo != null && logBridge.active && logBridge.isPlaybackActive()) {
                    return;
                }
                // Compares with the last lyric that was dispatched, so the same line is not sent
                // twice in a row.
                if (TextUtils.equals(logBridge.currentLyric, lyric)) {
                    AppLog.debug("FlymeMediaBridge", "Skip duplicate Flyme logcat lyric: " + lyric);
                    return;
                }
                logBridge.logcatPlaying = true;
                // Creates a placeholder info with no identity when none exists yet, which is why a
                // lyric may be sent without a title.
                if (logBridge.mediaInfo == null) {
                    logBridge.mediaInfo = FlymeMediaBridge.createInfo(null, true);
                }
                logBridge.mediaInfo.playing = true;
                logBridge.mediaInfo.createdAt = System.currentTimeMillis();
                logBridge.mediaInfo.lyric = lyric;
                if (TextUtils.isEmpty(logBridge.mediaInfo.title)) {
                    AppLog.debug("FlymeMediaBridge", "Dispatch Flyme logcat lyric without media identity");
                }
                MediaInfo lyricDispatch = FlymeMediaBridge.cloneInfo(logBridge.mediaInfo);
                lyricDispatch = FlymeMediaBridge.cloneInfo(lyricDispatch);
                // When playback is not active, the dispatched copy has its timeline and lyric
                // source cleared and carries the line as logcatLyric. The bridge's own mediaInfo
                // keeps its values.
                if (lyricDispatch != null && !logBridge.isPlaybackActive()) {
                    lyricDispatch.durationMs = 0;
                    lyricDispatch.positionMs = 0;
                    lyricDispatch.lyricSource = null;
                    lyricDispatch.logcatLyric = lyric;
                }
                // currentLyric is updated before dispatch, so the duplicate check above sees this
                // line on the next call.
                logBridge.currentLyric = lyric;
                logBridge.dispatchMedia(lyricDispatch, "APP_MEDIA_INFO_FLYME_LOGCAT_LYRIC", null);
                return;
            case 14:
                ActivityHolder holder = (ActivityHolder) target;
                app.flyme.music.MediaInfo sdkInfo = (app.flyme.music.MediaInfo) argument;
                FlymeMediaBridge sdkBridge = (FlymeMediaBridge) holder.target;
                sdkBridge.getClass();
                // A snapshot that is null or has no title is skipped completely, and the bridge
                // state is not touched.
                if (sdkInfo == null || TextUtils.isEmpty(sdkInfo.title)) {
                    AppLog.debug("FlymeMediaBridge", "Skip Flyme SDK snapshot without title: " + sdkInfo);
                    return;
                }
                // previous and current are separate copies of the bridge's info. previous stays
                // unchanged as the baseline for the change checks, while current is filled from
                // the SDK snapshot.
                MediaInfo previous = FlymeMediaBridge.cloneInfo(sdkBridge.mediaInfo);
                MediaInfo current = FlymeMediaBridge.cloneInfo(sdkBridge.mediaInfo);
                // A different title or artist, or no earlier info, marks a new track. The old
                // lyric source, lyric and currentLyric are then cleared further down.
                boolean clearOldMetadata = current == null || !TextUtils.equals(current.title, sdkInfo.title) || !TextUtils.equals(current.artist, sdkInfo.artist);
                if (current == null) {
                    current = FlymeMediaBridge.createInfo(null, sdkInfo.playing);
                }
                current.packageName = "com.flyme.auto.music";
                current.title = sdkInfo.title;
                current.artist = sdkInfo.artist;
                current.album = sdkInfo.album;
                Uri artUri = null;
                // An albumPic that is empty or fails to parse leaves artUri null.
                if (!TextUtils.isEmpty(sdkInfo.albumPic)) {
                    try {
                        artUri = Uri.parse(sdkInfo.albumPic);
                    } catch (Throwable t) {
                    }
                }
                current.artUri = artUri;
                current.playing = sdkInfo.playing;
                // A songId of 0 or less gives a null mediaId. For example, 123 becomes "123" and 0
                // becomes null.
                current.mediaId = sdkInfo.songId > 0 ? String.valueOf(sdkInfo.songId) : null;
                current.durationMs = sdkInfo.duration;
                // Clamps the position into range. A position of -50 becomes 0, and a position of
                // 250000 with duration 200000 becomes 200000. With a duration of 0 or less, only
                // the lower bound is applied.
                current.positionMs = Math.max(sdkInfo.position, 0);
                if (sdkInfo.duration > 0) {
                    current.positionMs = Math.min(current.positionMs, sdkInfo.duration);
                }
                current.createdAt = System.currentTimeMillis();
                if (clearOldMetadata) {
                    current.lyricSource = null;
                    current.lyric = null;
                    sdkBridge.currentLyric = null;
                }
                sdkBridge.mediaInfo = current;
                boolean sdkTrackChanged = previous == null || current.differsFrom(previous);
                boolean shouldRefreshLyricContext = false;
                // A lyric refresh is asked for only while playing with active playback, and only
                // if metadata changed, the earlier timeline was missing or not playing, the bridge
                // is inactive, or there is no lyric source.
                if (current.playing && sdkBridge.isPlaybackActive()) {
                    boolean metadataChanged = previous == null || current.differsFrom(previous);
                    boolean timelineWasMissing = previous == null || !previous.playing || previous.durationMs <= 0 || previous.positionMs <= 0;
                    shouldRefreshLyricContext = metadataChanged || timelineWasMissing || !sdkBridge.active || TextUtils.isEmpty(current.lyricSource);
                }
                boolean trackChanged = previous == null || current.differsFrom(previous);
                boolean stateChanged = previous == null || previous.playing != current.playing;
                boolean timelineChanged = previous == null || previous.durationMs != current.durationMs || previous.positionMs != current.positionMs || !TextUtils.equals(previous.mediaId, current.mediaId) || !TextUtils.equals(String.valueOf(previous.artUri), String.valueOf(current.artUri));
                AppLog.debug("FlymeMediaBridge", "FLYME_SDK_SNAPSHOT: " + current + ", sdkTrackChanged=" + sdkTrackChanged + ", trackChanged=" + trackChanged + ", stateChanged=" + stateChanged + ", timelineChanged=" + timelineChanged);
                // A snapshot with no change in track, play state or timeline, which includes
                // mediaId and art URI, is logged and not dispatched. mediaInfo has already been
                // replaced at this point.
                if (!trackChanged && !stateChanged && !timelineChanged) {
                    AppLog.debug("FlymeMediaBridge", "Skip duplicate Flyme SDK snapshot: title=" + sdkInfo.title + ", artist=" + sdkInfo.artist + ", playing=" + sdkInfo.playing + ", positionMs=" + current.positionMs);
                    return;
                }
                if (sdkTrackChanged) {
                    // On a track change, active is reset before dispatch.
                    sdkBridge.active = false;
                }
                MediaInfo dispatchBase = FlymeMediaBridge.cloneInfo(current);
                // Dispatches a copy of current. The CoverUpdateTask gets the live current info,
                // the raw snapshot and the refresh flag.
                sdkBridge.dispatchMedia(dispatchBase, "APP_MEDIA_INFO_FLYME", new CoverUpdateTask(sdkBridge, current, sdkInfo, shouldRefreshLyricContext, 1));
                return;
            case 15:
                MapCallbackStub callback = (MapCallbackStub) target;
                String jsonStr = (String) argument;
                GeelyMapService svc = callback.service;
                svc.getClass();
                // A JSONException from parsing the string or from processPacket is logged and
                // dropped.
                try {
                    svc.processPacket(new JSONObject(jsonStr));
                } catch (JSONException e) {
                    AppLog.error("GeelyMapService", "JSON Parse Error", e);
                }
                return;
            case 16:
                PermissionHelper helper = (PermissionHelper) target;
                String cmd = (String) argument;
                helper.getClass();
                try {
                    // Runs the shell command under the "adb_exec_async" lock with 30000L handed to
                    // AdbShellTask. Any throwable that escapes runExclusive is logged as a
                    // warning.
                    AdbOperationLock.runExclusive("adb_exec_async", new AdbShellTask(helper, cmd, 30000L));
                    return;
                } catch (Throwable ex) {
                    AppLog.warn("AdbShell", "Command execution failed before acquiring lock: " + ex.getMessage());
                    return;
                }
            case 17:
                String path = (String) target;
                String logMessage = (String) argument;
                try {
                    AppLog.appendToFile(path, logMessage);
                    return;
                } catch (Exception e) {
                    // A failed write is reported both to the Android log and through
                    // AppLog.logError, and run() still returns normally.
                    Log.e("DebugLogger", "Failed to write to log file: " + path, e);
                    AppLog.logError("writeToFile(" + path + ")", e);
                    return;
                }
            case 18:
                ((NoticeListener) target).onUpdateInfoReceived((UpdateInfo) argument);
                return;
            case 19:
                java.util.List<NoticeListener> listenersSafety = (java.util.List<NoticeListener>) target;
                UpdateInfo updateInfo = (UpdateInfo) argument;
                // Every listener in the list gets the same UpdateInfo, in list order.
                for (NoticeListener listener : listenersSafety) {
                    listener.onUpdateInfoReceived(updateInfo);
                }
                return;
            default:
                // Every kind not matched above lands here and calls onError with the same message
                // on each listener in the list.
                java.util.List<NoticeListener> listenersError = (java.util.List<NoticeListener>) target;
                String errorMessage = (String) argument;
                for (NoticeListener listener : listenersError) {
                    listener.onError(errorMessage);
                }
                return;
        }
    }
}
