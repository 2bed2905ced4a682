/*
 * Robolectric tests that run a fake adbd rooted in a temporary folder and connect the app's
 * PermissionHelper to it. connectTo must run first in each test that uses adb: it starts the
 * daemon, fills the adbd field and feeds the statuses list from the helper's status broadcasts.
 * The repair test instead uses the daemon owned by a started HeadUnit. tearDown resets the static
 * PermissionHelper and PermissionManager instances, so each test builds a fresh connection.
 */
package app.lorbeto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import adbd.AdbDaemon;
import cn.velmetra.activity.MainActivity;
import cn.velmetra.managers.PermissionManager;
import cn.velmetra.start.HeadUnit;

/**
 * The app's ADB connection to the head unit's own adbd: shell commands with their output and exit
 * code, the silent install, the permission repair, and a key the head unit never accepts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = HeadUnit.SCREEN)
public class AdbSelfConnectionTest {
    static final String READ_LOGS = "android.permission.READ_LOGS";

    /**
     * Each entry is the "status" extra of one ACTION_STATUS broadcast, kept in arrival order.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final List<String> statuses = new ArrayList<>();
    /**
     * Each test sets either adbd or unit, so tearDown checks both for null.
     */
    AdbDaemon adbd;
    HeadUnit unit;

    @After
    public void tearDown() {
        // The helper's connection is closed before the daemon, and the static instance is cleared
        // so the next test's getInstance connects anew.
        if (PermissionHelper.instance != null) {
            PermissionHelper.instance.closeConnection();
            PermissionHelper.instance = null;
        }
        PermissionManager.instance = null;
        if (unit != null) {
            unit.shutDown();
        }
        if (adbd != null) {
            adbd.close();
        }
    }

    /**
     * The daemon is started and the receiver registered before the helper is fetched, so the
     * helper finds a listening adbd and none of its status broadcasts is missed.
     */
    PermissionHelper connectTo(AdbDaemon daemon) throws Exception {
        adbd = daemon;
        adbd.start();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getStringExtra("status"));
            }
        }, new IntentFilter(PermissionHelper.ACTION_STATUS), Context.RECEIVER_NOT_EXPORTED);
        return PermissionHelper.getInstance(app);
    }

    @Test(timeout = 30000)
    public void runsShellCommandsWithTheirOutputAndExitCode() throws Exception {
        PermissionHelper adb = connectTo(new AdbDaemon(Files.createTempDirectory("adbd")));

        // The shell joins the adjacent quoted parts 'it' and 's up' into "its up", and the
        // subshell (exit 3) makes 3 the command's exit code.
        CommandResult result = adb.execute("echo 'it''s up'; (exit 3)", 10000L);
        assertEquals(3, result.exitCode);
        assertEquals("its up", result.output);
        // Lets the main looper deliver the queued status broadcasts before the list is checked.
        HeadUnit.idle(100);
        assertEquals(Arrays.asList("ADB正在连接...", "ADB已连接"), statuses);

        // The next command reuses the connection: no second handshake.
        result = adb.execute("printf 'a\\nb\\n'", 10000L);
        assertEquals(0, result.exitCode);
        // printf prints "a\nb\n", and the trailing newline is not part of the output.
        assertEquals("a\nb", result.output);
        // One accepted key and two shell commands show that the second call reused the first
        // connection.
        assertEquals(1, adbd.acceptedKeys.size());
        assertEquals(2, adbd.shellCommands.size());

        // A command that outlasts its timeout without any output ends at the timeout.
        long start = System.currentTimeMillis();
        // With a 1000 ms timeout the 25 s sleep is cut short; 10 s of real time leaves slack above
        // the timeout.
        result = adb.execute("sleep 25", 1000L);
        assertEquals(-1, result.exitCode);
        assertTrue(result.output, result.output.endsWith("执行命令超时"));
        assertTrue("ended at the timeout", System.currentTimeMillis() - start < 10000L);
    }

    @Test(timeout = 30000)
    public void silentInstallPushesTheApkInstallsItAndDeletesThePushedCopy() throws Exception {
        PermissionHelper adb = connectTo(new AdbDaemon(Files.createTempDirectory("adbd")));
        String remote = "/data/local/tmp/velmetra-update.apk";
        List<String> pmCalls = new CopyOnWriteArrayList<>();
        AtomicReference<byte[]> installed = new AtomicReference<>();
        // On each pm call the listener records its arguments and a copy of the pushed file as it
        // is at that moment, which proves the APK was present when pm ran.
        adbd.listeners.add((tool, args) -> {
            if (tool.equals("pm")) {
                pmCalls.add(String.join(" ", args));
                installed.set(readOrNull(adbd.resolve(remote).toFile()));
            }
        });
        // 150,000 bytes from a seed of 7, so the content is the same on every run.
        byte[] apk = new byte[150_000];
        new Random(7).nextBytes(apk);
        File local = File.createTempFile("update", ".apk");
        Files.write(local.toPath(), apk);

        InstallResult result = new SilentApkInstaller(adb).installApk(local, remote);

        assertTrue(result.message, result.success);
        assertEquals(List.of("install -r " + remote), pmCalls);
        assertArrayEquals("pm saw the pushed APK", apk, installed.get());
        assertFalse("pushed copy deleted", adbd.resolve(remote).toFile().exists());
        // The removal of the pushed copy has to be the last shell command.
        assertTrue(adbd.shellCommands.toString(), adbd.shellCommands.get(adbd.shellCommands.size() - 1).contains("rm -f"));

        // The head unit refuses the pushed file (a folder stands at that path): the install stops
        // at the push.
        String taken = "/data/local/tmp/taken.apk";
        // A non-empty folder stands at the target path, so the push cannot write the file there.
        Files.createDirectories(adbd.resolve(taken).resolve("inside"));
        result = new SilentApkInstaller(adb).installApk(local, taken);
        assertFalse(result.success);
        assertTrue(result.message, result.message.startsWith("APK 推送失败"));
        // Still one pm call, the one from the first install.
        assertEquals("pm not run", 1, pmCalls.size());
    }

    /** The main screen sees READ_LOGS missing, connects and repairs it through pm grant. */
    @Test(timeout = 60000)
    public void mainScreenRepairsAMissingReadLogsPermissionOverAdb() throws Exception {
        unit = HeadUnit.start();
        // The head unit has been up for a while (the repair has a 10 s cooldown from boot time).
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        // Denying the permission makes the main screen start its repair.
        shadowOf(unit.app).denyPermissions(READ_LOGS);
        ConcurrentLinkedQueue<String> grants = new ConcurrentLinkedQueue<>();
        // Records the permission from each three-argument "pm grant <this app's package>
        // <permission>" call.
        unit.adbd.listeners.add((tool, args) -> {
            if (tool.equals("pm") && args.size() == 3 && args.get(0).equals("grant") && args.get(1).equals(unit.app.getPackageName())) {
                grants.add(args.get(2));
            }
        });

        Robolectric.buildActivity(MainActivity.class).setup();
        // The fake pm does not change Robolectric's permission state, so each round drains the
        // recorded grants and applies them before checking the permission.
        boolean granted = waitFor(20000, () -> {
            for (String permission; (permission = grants.poll()) != null; ) {
                shadowOf(unit.app).grantPermissions(permission);
            }
            return PermissionManager.hasPermission(unit.app, READ_LOGS);
        });

        assertTrue("READ_LOGS granted; adbd ran " + unit.adbd.shellCommands, granted);
        // The repair flag has to clear once the grant has landed.
        assertTrue(waitFor(5000, () -> !PermissionManager.getInstance(unit.app).repairInProgress));
    }

    /** adbd leaves the app's new key unanswered: the connect gives up with an error and frees up. */
    @Test(timeout = 45000)
    public void aRefusedKeyEndsInAReportedError() throws Exception {
        AdbDaemon daemon = new AdbDaemon(Files.createTempDirectory("adbd"));
        // The daemon never answers the app's new key, so the handshake cannot finish.
        daemon.acceptNewKeys = false;
        PermissionHelper adb = connectTo(daemon);

        adb.setEnabled(false);
        // The 40 s wait stays inside the test's 45 s timeout.
        assertTrue(statuses.toString(), waitFor(40000, () -> statuses.contains("ADB连接失败: 握手超时")));
        assertFalse(adb.connected.get());
        assertFalse(adb.connecting.get());
        // The busy flag may clear a little after the failure status, hence the short wait.
        assertTrue("busy flag cleared", waitFor(1000, () -> !adb.adbBusy.get()));
    }

    /** Waits up to ms of real time for the condition, the device's clock going along. */
    static boolean waitFor(long ms, BooleanSupplier condition) throws InterruptedException {
        // Real time bounds the wait, while each round also moves the device clock 50 ms; the check
        // after the loop counts a condition that turned true during the last round.
        long deadline = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < deadline) {
            if (condition.getAsBoolean()) {
                return true;
            }
            HeadUnit.idle(50);
            Thread.sleep(40);
        }
        return condition.getAsBoolean();
    }

    /**
     * Any read failure, such as an absent file, gives null.
     */
    static byte[] readOrNull(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (Exception e) {
            return null;
        }
    }
}
