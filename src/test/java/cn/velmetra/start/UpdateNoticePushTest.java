/*
 * Runs MainActivity against the simulated notice page and checks the marquee text, the update
 * dialog's title and notes for 0.1.1, and when that dialog is withheld: an equal or older page
 * version, or a version skipped through the prompt, though a manual check still offers a skipped
 * one. The last test posts through PushClient to the simulated pushplus service with the
 * configured token, then with a wrong one.
 */
package cn.velmetra.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.lorbeto.NoticeFetcher;
import app.lorbeto.PushClient;
import app.lorbeto.PushResult;
import app.lorbeto.UpdateInfo;
import cn.velmetra.R;
import cn.velmetra.activity.MainActivity;
import cn.velmetra.managers.UpdateManager;
import cn.velmetra.managers.UpdatePromptAction;

/**
 * The notice page (stubs/data/notice.json offers version 0.1.1) reaches the notice bar and the
 * update check; pushplus keeps a message sent with a known token and refuses a wrong one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = HeadUnit.SCREEN)
public class UpdateNoticePushTest {
    HeadUnit unit;

    @After
    public void tearDown() {
        unit.shutDown();
    }

    void installedVersion(String version) {
        // Overwrites the versionName the app reads for its own package, so each test sets the
        // installed version before the check it exercises.
        shadowOf(unit.app.getPackageManager()).getInternalMutablePackageInfo(unit.app.getPackageName()).versionName = version;
    }

    /**
     * A null result is taken as no update dialog on screen.
     */
    static Dialog updateDialog() {
        return AppStart.shownDialogWith(R.id.tv_update_title);
    }

    @Test
    public void noticeReachesTheBarAndANewerVersionIsOffered() throws Exception {
        unit = HeadUnit.start();
        // 0.1.0 is older than the page's 0.1.1, so the automatic check at start shows the dialog.
        installedVersion("0.1.0");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        HeadUnit.idle(1500);

        TextView bar = main.findViewById(R.id.tv_notice_marquee);
        assertEquals("欢迎使用 VelmeTra，HUD 布局可在 HUD 页面调整。", bar.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.notice_marquee_bar).getVisibility());
        // A notice field with nothing after its colon returns "", not the text of the following
        // version paragraph.
        assertEquals("a blank field stays blank", "",
                NoticeFetcher.extractField("<p>notice：</p><p>version：0.1.1</p>", "notice"));

        Dialog update = updateDialog();
        assertNotNull("update dialog shown", update);
        assertEquals("发现新版本: v0.1.1", ((TextView) update.findViewById(R.id.tv_update_title)).getText().toString());
        assertEquals("HUD 与歌词显示改进", ((TextView) update.findViewById(R.id.tv_update_notes)).getText().toString());
    }

    @Test
    public void equalOlderOrSkippedVersionIsNotOfferedAutomatically() throws Exception {
        unit = HeadUnit.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        HeadUnit.idle(1500);
        // Installed 0.1.1-260718-2158 against the page's 0.1.1: not newer.
        assertNull("equal version not offered", updateDialog());

        installedVersion("0.2.0");
        // With 0.2.0 installed the page's 0.1.1 is older, so a manual check shows no dialog and
        // shows the toast checked below instead.
        new UpdateManager(main).checkForUpdateManually();
        HeadUnit.idle(500);
        assertNull("older version not offered", updateDialog());
        assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());

        installedVersion("0.1.0");
        UpdateManager manager = new UpdateManager(main);
        UpdateInfo offered = NoticeFetcher.parseUpdateInfo(unit.notice.readData());
        // Running the prompt action for the parsed offer is what leaves 0.1.1 out of the next
        // automatic check.
        new UpdatePromptAction(manager, offered, 2).run();
        manager.checkForUpdate();
        HeadUnit.idle(500);
        assertNull("skipped version not offered on the automatic check", updateDialog());

        // The manual check ignores that skip and shows the dialog again.
        manager.checkForUpdateManually();
        HeadUnit.idle(500);
        assertNotNull("a manual check still offers it", updateDialog());
    }

    @Test
    public void pushplusKeepsAMessageWithItsTokenAndRefusesAWrongOne() throws Exception {
        unit = HeadUnit.start().pushSettings("velmetra-demo-token");
        // Clears the shared instance so getInstance builds a client after pushSettings has run.
        PushClient.instance = null;
        PushClient client = PushClient.getInstance(unit.app);
        client.sendIfEnabled("车辆点火", "点火");
        // Polls up to 40 times at 100 ms, about 4 s, for the send to reach the simulated server.
        for (int i = 0; i < 40 && unit.pushplus.messages.isEmpty(); i++) {
            HeadUnit.idle(100);
        }
        assertEquals(1, unit.pushplus.messages.size());
        assertEquals("车辆点火", unit.pushplus.messages.get(0).optString("title"));
        assertTrue(unit.pushplus.messages.get(0).optString("content").endsWith("点火"));

        // With the token changed, postMessage is refused with code 903 and the server's message
        // count stays at 1.
        client.token = "wrong-token";
        PushResult refused = PushClient.postMessage(client, "车辆熄火", "熄火");
        assertFalse(refused.success);
        assertEquals(903, refused.code);
        assertEquals(1, unit.pushplus.messages.size());
    }
}
