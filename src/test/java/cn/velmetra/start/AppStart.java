package cn.velmetra.start;

import android.app.Dialog;
import android.app.Presentation;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import cn.velmetra.R;
import cn.velmetra.activity.MainActivity;

/**
 * The start: the app started on the head unit the way Android starts it. The launcher opens
 * MainActivity, whose release notice is read and agreed to; Android then runs the services the
 * app asked for and connects the listeners the user enabled; the car drives, a song plays and the
 * map app guides. It prints what the main screen and the HUD show and writes target/start-main.png
 * and target/start-hud.png. A step that crashes in the app is printed and the start goes on; it
 * fails at the end, naming the steps.
 *
 * Not a test (surefire's default includes skip it); run it with
 * mvn -B -ntp test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = HeadUnit.SCREEN)
public class AppStart {
    final List<String> failures = new ArrayList<>();
    ActivityController<MainActivity> main;

    @Test
    public void start() throws Exception {
        HeadUnit unit = HeadUnit.start().userConfig("user-config.properties").pushSettings("velmetra-demo-token");
        try {
            say("== head unit: " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + ", HUD display "
                    + unit.hudDisplayId + ", car driving, map and music services bound, " + unit.webServers.size()
                    + " web servers, the activation server and adbd up");

            step("launch MainActivity", () -> main = Robolectric.buildActivity(MainActivity.class).setup());
            idle(200);
            step("agree to the release notice", AppStart::agreeToReleaseNotice);
            idle(500);

            step("start the services the app asked for", unit::runStartedServices);
            step("connect the notification listener", unit::connectNotificationListener);
            step("connect the accessibility service", unit::connectAccessibilityService);
            idle(3000);
            step("start the services the app asked for", unit::runStartedServices);
            step("map app guides", unit::sendNavigation);
            idle(2000);

            step("show the main screen", () -> {
                View screen = main.get().getWindow().getDecorView();
                print("main screen", HeadUnit.texts(screen));
                say("screenshot: " + HeadUnit.screenshot(screen, 1280, 720, new File("target", "start-main.png")));
            });
            step("show the HUD", () -> {
                Presentation hud = hudPresentation(unit.hudDisplayId);
                if (hud == null) {
                    throw new IllegalStateException("no presentation shown on display " + unit.hudDisplayId);
                }
                View hudView = hud.getWindow().getDecorView();
                print("HUD on display " + hud.getDisplay().getDisplayId(), HeadUnit.texts(hudView));
                say("screenshot: " + HeadUnit.screenshot(hudView, 728, 190, new File("target", "start-hud.png")));
            });
            say("== hosts: map receivers " + unit.map.getReceiverNames() + ", map requests " + unit.map.requests.size()
                    + "; lyric requests LRCLIB " + unit.lrclib.requests + ", Kugou " + unit.kugou.requests
                    + ", QQ " + unit.qqMusic.requests + "; OneOS media center listeners "
                    + unit.oneOs.mediaCenter.listeners.size() + ", Flyme callbacks " + unit.flyme.dataCallbacks.size()
                    + "; notice page requests " + unit.notice.requests + "; pushes " + unit.pushplus.messages
                    + "; adbd keys " + unit.adbd.acceptedKeys.size() + ", shell commands " + unit.adbd.shellCommands);
            printErrors();
        } finally {
            step("shut down", unit::shutDown);
        }
        if (!failures.isEmpty()) {
            throw new AssertionError("start steps failed: " + failures);
        }
    }

    static void agreeToReleaseNotice() {
        Dialog notice = shownDialogWith(R.id.btn_agree);
        if (notice == null) {
            say("== no release notice shown");
            return;
        }
        print("release notice", HeadUnit.texts(notice.getWindow().getDecorView()));
        HeadUnit.idle(3500);
        Button agree = notice.findViewById(R.id.btn_agree);
        say("agree enabled=" + agree.isEnabled() + ", clicking \"" + agree.getText() + "\"");
        agree.performClick();
    }

    static Dialog shownDialogWith(int viewId) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(viewId) != null) {
                return dialog;
            }
        }
        return null;
    }

    static Presentation hudPresentation(int displayId) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof Presentation && dialog.isShowing()
                    && ((Presentation) dialog).getDisplay().getDisplayId() == displayId) {
                return (Presentation) dialog;
            }
        }
        return null;
    }

    /** Lets ms pass; a crash in a main-thread task is printed and time goes on. */
    void idle(long ms) {
        HeadUnit.idle(ms, t -> crashed("a main-thread task", t));
    }

    /** Runs one step; a crash in the app is printed and the start goes on. */
    void step(String name, ThrowingRunnable action) {
        try {
            action.run();
        } catch (Throwable t) {
            crashed(name, t);
        }
    }

    void crashed(String name, Throwable t) {
        failures.add(name);
        say("!! " + name + " failed: " + t);
        StackTraceElement[] trace = t.getStackTrace();
        for (int i = 0; i < Math.min(8, trace.length); i++) {
            say("     at " + trace[i]);
        }
    }

    interface ThrowingRunnable {
        void run() throws Exception;
    }

    /** Writes the app's whole log to target/start-log.txt and prints its errors. */
    static void printErrors() throws IOException {
        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            log.append(item.type).append(' ').append(item.tag).append(": ").append(item.msg).append('\n');
            if (item.throwable != null) {
                log.append(Log.getStackTraceString(item.throwable));
            }
        }
        Files.write(Paths.get("target", "start-log.txt"), log.toString().getBytes(StandardCharsets.UTF_8));
        say("== app log: target/start-log.txt");
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.type >= Log.ERROR && count++ < 40) {
                say("  E/" + item.tag + ": " + item.msg + (item.throwable != null ? " (" + item.throwable + ")" : ""));
            }
        }
        say("== app errors logged: " + count);
    }

    static void print(String title, List<String> lines) {
        say("== " + title + " (" + lines.size() + " texts)");
        for (String line : lines) {
            say("  " + line);
        }
    }

    static void say(String line) {
        System.out.println(line);
    }
}
