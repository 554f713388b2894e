/*
 * Tests the firmware row on the fifth settings page: how a pack's scan-record bytes set the shown
 * version and the red upgrade dot, and the upgrade that sends assets/215.bin. open connects a pack
 * with a chosen record and moves SettingsTest's screen to page index 4. startUpgrade taps the row
 * and passes the password dialog. runUntil then polls the loading dialog's text while the upgrade
 * runs off the main thread.
 */
package com.inuker.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.inuker.bluetooth.NEWBLE.MainControlActivity;
import com.inuker.bluetooth.NEWBLE.SetValueActivity;
import com.inuker.bluetooth.circleprogress.utils.MiscUtil;
import com.inuker.bluetooth.standin.BatteryPack;
import com.inuker.bluetooth.standin.BatteryStandIn;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The firmware version on page 5 and the upgrade to assets/215.bin. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {
    ActivityController<MainControlActivity> main;
    SetValueActivity set;

    @Before
    public void setUp() {
        Harness.reset();
        Harness.bluetoothOn();
    }

    @After
    public void tearDown() {
        Harness.finish();
    }

    /** A scan record 02 01 06 len FF 02 01 patch, zero-padded to 62 bytes. */
    static byte[] record(int len, int patch) {
        byte[] r = new byte[62];
        System.arraycopy(new byte[]{2, 1, 6, (byte) len, (byte) 0xFF, 2, 1, (byte) patch}, 0, r, 0, 8);
        return r;
    }

    BatteryPack open(String mac, byte[] record) {
        BatteryPack pack = BatteryStandIn.add(new BatteryPack("DL-01", mac));
        pack.setScanRecord(record);
        Harness.startApp();
        main = Harness.connect(pack);
        set = SettingsTest.settings(main.get());
        SettingsTest.page(set, 4);
        return pack;
    }

    String progress() {
        // LoadingDialog's content is a LinearLayout whose second child, after the ProgressBar, is
        // the message TextView.
        ViewGroup content = set.loadingDialog.findViewById(android.R.id.content);
        return ((TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(1)).getText().toString();
    }

    /** Runs the main looper in 25 ms steps while the OTA threads work. */
    void runUntil(String prefix) throws InterruptedException {
        // Runs up to 3000 steps of 25 ms, 75 s of looper time, and stops once the dialog shows
        // text with the prefix. The 2 ms real sleep gives the background threads time to run.
        for (int i = 0; i < 3000 && !(set.loadingDialog.isShowing() && progress().startsWith(prefix)); i++) {
            Harness.idle(25);
            Thread.sleep(2);
        }
        // A last pause and idle let anything the threads posted reach the dialog. The assertion
        // message then prints the current text if the check fails.
        Thread.sleep(50);
        Harness.idle(0);
        assertTrue(progress(), progress().startsWith(prefix));
    }

    void startUpgrade(BatteryPack pack, boolean answering) {
        set.view5.findViewById(R.id.rlVersions).performClick();
        SettingsTest.password("123456");
        // Answering is set before confirm, so a silent pack ignores every upgrade frame from the
        // first one on.
        pack.setAnswering(answering);
        SettingsTest.confirm();
    }

    void assertClosesAfterFiveSeconds() {
        // The dialog must still show at 4.8 s and be gone by 5.1 s. Then the end toast appears and
        // the control screen finishes.
        Harness.idle(4800);
        assertTrue(set.loadingDialog.isShowing());
        Harness.idle(300);
        assertFalse(set.loadingDialog.isShowing());
        assertEquals(set.getString(R.string.ota_jieshu), ShadowToast.getTextOfLatestToast());
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void versionRuleBranches() {
        byte[][] records = {record(4, 4), record(4, 5), record(3, 5)};
        String up = RuntimeEnvironment.getApplication().getString(R.string.ke_shengji);
        // Patch 4 shows 2.1.4 plus the upgrade text and the red dot. Patch 5 shows 2.1.5 with
        // neither. A length byte of 3 leaves only the upgrade text and the dot.
        String[] shown = {"2.1.4" + up, "2.1.5", up};
        int[] dot = {View.VISIBLE, View.GONE, View.VISIBLE};
        for (int i = 0; i < 3; i++) {
            // Each case needs a fresh app, so the harness is torn down and set up again, and each
            // case uses its own address.
            if (i > 0) {
                Harness.finish();
                Harness.reset();
                Harness.bluetoothOn();
            }
            open("AA:BB:CC:DD:EE:0" + i, records[i]);
            assertEquals(View.VISIBLE, set.view5.findViewById(R.id.rlVersions).getVisibility());
            assertEquals(shown[i], SettingsTest.text(set.view5, R.id.tvVersions));
            assertEquals(dot[i], set.view5.findViewById(R.id.imgRed).getVisibility());
        }
    }

    @Test
    public void upgradeWritesTheImageThenClosesTheControlScreen() throws Exception {
        BatteryPack pack = open("AA:BB:CC:DD:EE:01", record(4, 4));
        startUpgrade(pack, true);
        runUntil("100%");
        // The pack must have received exactly the asset's bytes.
        assertArrayEquals(MiscUtil.getFileArrayFromAssetsByFileName("215.bin", set), pack.otaImage());
        assertClosesAfterFiveSeconds();
    }

    @Test
    public void silentPackEndsTheUpgradeWithAMessage() throws Exception {
        BatteryPack pack = open("AA:BB:CC:DD:EE:01", record(4, 4));
        startUpgrade(pack, false);
        runUntil("升级失败");
        assertClosesAfterFiveSeconds();
    }
}
