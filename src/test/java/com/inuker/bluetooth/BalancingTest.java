/*
 * Drives the third tab of the control screen against a BatteryPack registered with BatteryStandIn.
 * Harness starts and connects the app, and Harness.idle advances the main looper so the tab's
 * reads reach the pack. The test checks the figures the tab shows, then that a balancing-current
 * write waits for the password dialog, then that the switch turns balancing off.
 */
package com.inuker.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import com.inuker.bluetooth.NEWBLE.MainControlActivity;
import com.inuker.bluetooth.NEWBLE.ZhuDongJunHengActivity;
import com.inuker.bluetooth.standin.BatteryPack;
import com.inuker.bluetooth.standin.BatteryStandIn;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The active balancing tab. */
@RunWith(RobolectricTestRunner.class)
public class BalancingTest {
    @Before
    public void setUp() {
        Harness.reset();
        Harness.bluetoothOn();
    }

    @After
    public void tearDown() {
        Harness.finish();
    }

    private static String text(ZhuDongJunHengActivity tab, int id) {
        return ((TextView) tab.findViewById(id)).getText().toString();
    }

    private static int switchImage(ZhuDongJunHengActivity tab) {
        ImageView view = tab.findViewById(R.id.imgJunHengKaiGuan);
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsInfoStateAndSettingsAndWritesBehindThePassword() {
        BatteryPack pack = BatteryStandIn.add(new BatteryPack("DL-BMS-14", "C0:00:00:00:00:14"));
        Harness.startApp();
        MainControlActivity main = Harness.connect(pack).get();
        Harness.idle(1000);
        // Tab index 2 hosts the balancing screen, and getCurrentActivity returns it.
        main.getTabHost().getTabWidget().getChildTabViewAt(2).performClick();
        ZhuDongJunHengActivity tab = (ZhuDongJunHengActivity) main.getCurrentActivity();
        // Five seconds of looper time let the tab's reads be answered before the labels are
        // checked.
        Harness.idle(5000);
        assertEquals("300S", text(tab, R.id.tvXiuMianDengDai));
        assertEquals("3.65V", text(tab, R.id.tvDanTiGuoYa));
        assertEquals("-20℃", text(tab, R.id.tvFangDianDiWenBaoHu));
        assertEquals("ON", text(tab, R.id.tvJunHengZhuangTaiState));
        assertEquals("1.2A", text(tab, R.id.tvJunHengDianLiuState));
        assertEquals("16", text(tab, R.id.tvJunHengWeiZhiState));
        assertEquals("16", text(tab, R.id.tvDianChiChuanShu));
        assertEquals("2.0A", text(tab, R.id.tvJunHengDianLiu));
        assertEquals(R.drawable.img_switch_open, switchImage(tab));

        ((EditText) tab.findViewById(R.id.edJunHengDianLiu)).setText(".");
        // A lone dot must not write anything, because register 0xCC still holds 20 afterwards.
        tab.findViewById(R.id.btnJunHengDianLiu).performClick();
        ((EditText) tab.findViewById(R.id.edJunHengDianLiu)).setText("3.5");
        tab.findViewById(R.id.btnJunHengDianLiu).performClick();
        Harness.idle(500);
        // The password dialog has not been confirmed yet, so the 3.5 entry is held back and 0xCC
        // keeps 20, which shows as 2.0A.
        assertEquals(20, pack.getRegister(0xCC));
        Dialog pwd = ShadowDialog.getLatestDialog();
        ((EditText) pwd.findViewById(R.id.edPwd)).setText("123456");
        pwd.findViewById(R.id.tvConfirm).performClick();
        Harness.idle(500);
        assertFalse(pwd.isShowing());
        assertTrue(main.isCheckedPwd());
        // Once 123456 is accepted the pending value goes out: 3.5 A is written as 35, ten times
        // the amps, just as 20 stood for 2.0A.
        assertEquals(35, pack.getRegister(0xCC));

        // The password is already checked on the control screen, so the switch tap writes without
        // asking. The 5 s wait lets the tab read back both the switch state and the new current.
        tab.findViewById(R.id.imgJunHengKaiGuan).performClick();
        Harness.idle(5000);
        assertEquals(0, pack.getRegister(0xCE));
        assertEquals(R.drawable.img_switch_close, switchImage(tab));
        assertEquals("3.5A", text(tab, R.id.tvJunHengDianLiu));
    }
}
