/*
 * Exercises the five pages of SetValueActivity, the settings tab of MainControlActivity, against a
 * BatteryPack whose registers both feed the shown values and receive the writes. Helpers connect
 * and open the tab, switch pages, type a value and tap its set button, and answer the latest
 * password or confirm dialog. Each helper ends with Harness.idle so queued Bluetooth traffic and
 * UI work finish before the assertions. Checks read values through pack.getRegister and frames
 * through pack.requests(). Frames are upper-case hex: D2, the function, then a four-digit
 * register, so sent() can match by prefix.
 */
package com.inuker.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import com.inuker.bluetooth.NEWBLE.MainControlActivity;
import com.inuker.bluetooth.NEWBLE.SetPwdActivity;
import com.inuker.bluetooth.NEWBLE.SetValueActivity;
import com.inuker.bluetooth.standin.BatteryPack;
import com.inuker.bluetooth.standin.BatteryStandIn;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings tab of MainControlActivity against a stand-in pack. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * These are the title views that switch pages, indexed 0 to 4 by page().
     */
    static final int[] TITLES = {R.id.tvTitle1, R.id.tvTitle2, R.id.tvTitle3, R.id.tvTitle4, R.id.tvTitle5};
    BatteryPack pack;
    ActivityController<MainControlActivity> main;
    SetValueActivity set;

    @Before
    public void setUp() {
        Harness.reset();
        Harness.bluetoothOn();
        pack = BatteryStandIn.add(new BatteryPack("DL-01", "AA:BB:CC:DD:EE:01"));
    }

    @After
    public void tearDown() {
        Harness.finish();
    }

    /** Connects, taps the settings tab and waits for the next read of the set registers. */
    static SetValueActivity settings(MainControlActivity main) {
        main.getTabHost().getTabWidget().getChildTabViewAt(1).performClick();
        // 5500 ms lets the 5 s timed read of the set registers land, so the fields show pack
        // values.
        Harness.idle(5500);
        return (SetValueActivity) main.getCurrentActivity();
    }

    void open() {
        Harness.startApp();
        main = Harness.connect(pack);
        set = settings(main.get());
    }

    static void page(SetValueActivity set, int n) {
        set.findViewById(TITLES[n]).performClick();
        Harness.idle(100);
    }

    /**
     * Typing alone sends nothing; the tap on the set button does. The 500 ms lets the frame reach
     * the pack and the reply come back.
     */
    void write(int edit, String value, int button) {
        ((EditText) set.findViewById(edit)).setText(value);
        set.findViewById(button).performClick();
        Harness.idle(500);
    }

    static void password(String pwd) {
        // This takes whichever dialog opened last, so call it right after the action that raised
        // the password dialog. A wrong password leaves that dialog open for the next try.
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.edPwd)).setText(pwd);
        d.findViewById(R.id.tvConfirm).performClick();
        Harness.idle(500);
    }

    static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.tvConfirm).performClick();
        Harness.idle(500);
    }

    static String text(android.view.View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(android.app.Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    String str(int id) {
        return set.getString(id);
    }

    /**
     * Matches by prefix over every frame the pack received, including frames it did not answer.
     */
    boolean sent(String prefix) {
        for (String r : pack.requests()) if (r.startsWith(prefix)) return true;
        return false;
    }

    @Test
    public void pagesShowPackValuesAndWriteTypedValuesAfterThePassword() {
        open();
        // Set values are scaled: 0x8C holds 3650 mV and shows as 3.65V, and 0x80 holds 1000 in
        // tenths and shows as 100.0AH.
        assertEquals("3.65V", text(set, R.id.tvDanGuoV1));
        assertEquals("100.0AH", text(set.view2, R.id.tvERongV2));
        // An empty entry and a lone minus sign must send nothing; the last assertion checks that
        // no function-6 write to 0x8E ever left.
        write(R.id.tvDanQianE1, "", R.id.tvDanQianS1);
        write(R.id.tvDanQianE1, "-", R.id.tvDanQianS1);
        write(R.id.tvDanGuoE1, "3.6", R.id.tvDanGuoS1);
        // The first real write raises the password dialog. 000000 is refused with a toast and 0x8C
        // stays 3650; then 123456, the pack's default, writes 3.6 V as 3600.
        password("000000");
        assertEquals(str(R.string.mima_cuowu), ShadowToast.getTextOfLatestToast());
        assertEquals(3650, pack.getRegister(0x8C));
        password("123456");
        assertEquals(3600, pack.getRegister(0x8C));
        assertEquals("设置成功！", ShadowToast.getTextOfLatestToast());
        // Later writes in the same screen need no password.
        page(set, 1);
        // SOC typed in percent is stored in tenths, so 95 becomes 950.
        write(R.id.tvSOCE2, "95", R.id.tvSOCS2);
        assertEquals(950, pack.getRegister(0xA7));
        page(set, 2);
        write(R.id.tvCaiDanE3, "8", R.id.tvCaiDanS3);
        assertEquals(8, pack.getRegister(0x82));
        page(set, 3);
        // Temperatures carry an offset of 40, so -10 is stored as 30. The shown field updates at
        // once, before any reread.
        write(R.id.tvChongGaoE4, "-10", R.id.tvChongGaoS4);
        assertEquals(30, pack.getRegister(0x98));
        assertEquals("-10℃", text(set, R.id.tvChongGaoV4));
        // After the next timed read, the fields show what the pack now holds.
        Harness.idle(5000);
        assertEquals("8", text(set, R.id.tvCaiDanV3));
        assertEquals("95.0%", text(set.view2, R.id.tvSOCV2));
        page(set, 0);
        assertEquals("3.60V", text(set, R.id.tvDanGuoV1));
        assertFalse(sent("D206008E"));
    }

    @Test
    public void scalesOfTemperaturesOverCurrentsPercentAndTenths() {
        // Discharge over-current is stored as 30000 plus tenths of an ampere, so 31500 shows as
        // 150.0A. Charge over-current is 30000 minus tenths, so the default 29000 shows as 100.0A.
        pack.setRegister(0x96, 31500);
        open();
        assertEquals("100.0A", text(set, R.id.tvChongGuoV1));
        assertEquals("150.0A", text(set, R.id.tvFangGuoV1));
        assertEquals("58.40V", text(set, R.id.tvZongGuoV1));
        assertEquals("80.5%", text(set.view2, R.id.tvSOCV2));
        // 99.5 A of charge gives 30000 - 995 = 29005, and 120 A of discharge gives 30000 + 1200 =
        // 31200. 54.5 V for pack over-voltage is stored in tenths as 545.
        write(R.id.tvChongGuoE1, "99.5", R.id.tvChongGuoS1);
        password("123456");
        write(R.id.tvFangGuoE1, "120", R.id.tvFangGuoS1);
        write(R.id.tvZongGuoE1, "54.5", R.id.tvZongGuoS1);
        assertEquals(29005, pack.getRegister(0x94));
        assertEquals(31200, pack.getRegister(0x96));
        assertEquals(545, pack.getRegister(0x90));
        page(set, 3);
        // The default 20 in 0x9E minus 40 shows as -20℃. The difference register 0xA2 has no
        // offset, so 10 shows as 10℃ and 8 is stored as 8.
        assertEquals("-20℃", text(set, R.id.tvFangDiV4));
        assertEquals("10℃", text(set, R.id.tvWenChaV4));
        write(R.id.tvFangDiE4, "-5", R.id.tvFangDiS4);
        write(R.id.tvWenChaE4, "8", R.id.tvWenChaS4);
        assertEquals(35, pack.getRegister(0x9E));
        assertEquals(8, pack.getRegister(0xA2));
    }

    @Test
    public void batteryTypeMenuWritesTheTypeAndPageTwoShowsIt() {
        open();
        page(set, 1);
        assertEquals(str(R.string.linsuan_tieli), text(set.view2, R.id.tvDianLeiV2));
        // Type 0 in 0x89 shows the first name. The menu asks for the password first, then item 1
        // writes 1. Page two shows the new name only after the next timed read.
        set.view2.findViewById(R.id.tvSelectDianChi).performClick();
        password("123456");
        ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.lvMenu);
        menu.performItemClick(null, 1, 1);
        Harness.idle(500);
        assertEquals(1, pack.getRegister(0x89));
        Harness.idle(5000);
        assertEquals(str(R.string.san_yuan_li), text(set.view2, R.id.tvDianLeiV2));
    }

    @Test
    public void pageFiveSwitchesAndCommandsWriteAfterTheirConfirm() {
        open();
        page(set, 4);
        // The first switch needs the password and then a confirm; the second, in the same screen,
        // needs only the confirm. They write 0 to 0xA5 and 0xA6.
        set.view5.findViewById(R.id.imgChongSwitch).performClick();
        password("123456");
        confirm();
        set.view5.findViewById(R.id.imgFangSwitch).performClick();
        confirm();
        assertEquals(0, pack.getRegister(0xA5));
        assertEquals(0, pack.getRegister(0xA6));
        Harness.idle(5000);
        // After the reread, the switch view's tag holds its state as a Boolean.
        assertEquals(false, set.view5.findViewById(R.id.imgChongSwitch).getTag());
        set.view5.findViewById(R.id.imgChongSwitch).performClick();
        confirm();
        assertEquals(1, pack.getRegister(0xA5));
        // Nothing is sent for llGuiLing until its confirm. After llGuiLing and llHuiFu are
        // confirmed, function-6 writes of 0 to 0xF2 and 0xF3 have both gone out.
        set.view5.findViewById(R.id.llGuiLing).performClick();
        assertFalse(sent("D20600F2"));
        confirm();
        set.view5.findViewById(R.id.llHuiFu).performClick();
        confirm();
        assertTrue(sent("D20600F20000") && sent("D20600F30000"));
        // llChongQi writes 0 to 0xF0 and then closes MainControlActivity.
        set.view5.findViewById(R.id.llChongQi).performClick();
        confirm();
        assertTrue(sent("D20600F00000"));
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void changedPasswordIsCheckedThenKeptByThePack() {
        open();
        page(set, 4);
        set.view5.findViewById(R.id.llMiMa).performClick();
        Intent intent = org.robolectric.Shadows.shadowOf(set).getNextStartedActivity();
        ActivityController<SetPwdActivity> pwd = Robolectric.buildActivity(SetPwdActivity.class, intent).setup();
        // Each row holds the old, new and repeated new password. toasts holds the expected message
        // for the same row: empty fields, wrong old password, mismatch, success.
        String[][] tries = {{"", "", ""}, {"111111", "654321", "654321"}, {"123456", "654321", "654320"},
                {"123456", "654321", "654321"}};
        int[] toasts = {R.string.mima_weikong, R.string.mima_cuowu, R.string.mima_buyizhi, R.string.mima_chenggong};
        for (int i = 0; i < tries.length; i++) {
            int[] ids = {R.id.edOldPwd, R.id.edNewPwd, R.id.edReNewPwd};
            for (int k = 0; k < 3; k++) ((EditText) pwd.get().findViewById(ids[k])).setText(tries[i][k]);
            pwd.get().findViewById(R.id.btnConfirm).performClick();
            Harness.idle(500);
            assertEquals(str(toasts[i]), ShadowToast.getTextOfLatestToast());
        }
        // Only the last try changes the pack. The first two characters of 654321 are stored in
        // register 201 as 0x36 << 8 | 0x35.
        assertEquals(0x3635, pack.getRegister(201));
        pwd.pause().stop().destroy();
        main.pause().stop().destroy();
        // A fresh MainControlActivity asks for the password again, and the old 123456 is now
        // refused.
        ActivityController<MainControlActivity> again = Robolectric.buildActivity(MainControlActivity.class).setup();
        try {
            set = settings(again.get());
            write(R.id.tvDanGuoE1, "3.5", R.id.tvDanGuoS1);
            password("123456");
            assertEquals(str(R.string.mima_cuowu), ShadowToast.getTextOfLatestToast());
            password("654321");
            assertEquals(3500, pack.getRegister(0x8C));
        } finally {
            again.pause().stop().destroy();
        }
    }

    @Test
    public void spinnersShowThePackModeAndProtocolAndWriteThem() {
        // Registers 209 and 210 map straight to the spinner positions for mode and protocol.
        pack.setRegister(209, 0);
        pack.setRegister(210, 5);
        open();
        page(set, 4);
        Spinner mode = set.view5.findViewById(R.id.spiCommunicationMode);
        Spinner protocol = set.view5.findViewById(R.id.spiProtocolType);
        assertEquals(0, mode.getSelectedItemPosition());
        assertEquals(5, protocol.getSelectedItemPosition());
        pack.setRegister(209, 1);
        pack.setRegister(210, 3);
        // tvRedType reads both registers again and moves the spinners.
        set.view5.findViewById(R.id.tvRedType).performClick();
        Harness.idle(500);
        assertEquals(1, mode.getSelectedItemPosition());
        assertEquals(3, protocol.getSelectedItemPosition());
        protocol.setSelection(2);
        set.view5.findViewById(R.id.tvSetType).performClick();
        Harness.idle(500);
        // tvSetType sends one function-16 write of two registers starting at 209, with values 1
        // and 2.
        assertTrue(sent("D21000D100020400010002"));
        assertEquals(1, pack.getRegister(209));
        assertEquals(2, pack.getRegister(210));
        protocol.setSelection(4);
        // The broadcast carrying the pack's address makes the screen write the current selections,
        // so 210 becomes 4 from the spinner.
        set.sendBroadcast(new Intent("BROADCAST_READ_COMMUNICATION_MODE").putExtra("BLE_MAC", pack.address));
        Harness.idle(500);
        assertEquals(1, pack.getRegister(209));
        assertEquals(4, pack.getRegister(210));
    }
}
