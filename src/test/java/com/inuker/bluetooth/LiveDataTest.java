/*
 * Checks the live data tab, which the control screen shows first after connecting. It covers the
 * figures read from the pack, the alarm list built from four bit registers, the two back links and
 * when the detailed views may show. open starts and connects through Harness and waits a second
 * for the first reads. Later changes need about five seconds of looper time before the tab shows
 * them.
 */
package com.inuker.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.inuker.bluetooth.NEWBLE.ConnectTypeActivity;
import com.inuker.bluetooth.NEWBLE.LiveDataActivity;
import com.inuker.bluetooth.NEWBLE.MainBLEListActivity;
import com.inuker.bluetooth.NEWBLE.MainControlActivity;
import com.inuker.bluetooth.adapter.DianChiNumberAdapter;
import com.inuker.bluetooth.adapter.MyGridView;
import com.inuker.bluetooth.standin.BatteryPack;
import com.inuker.bluetooth.standin.BatteryStandIn;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The live data tab, its alarm list and its password gate. */
@RunWith(RobolectricTestRunner.class)
public class LiveDataTest {
    private BatteryPack pack;
    private MainControlActivity main;
    private LiveDataActivity live;
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() {
        Harness.reset();
        Harness.bluetoothOn();
        pack = BatteryStandIn.add(new BatteryPack("DL-BMS-7", "C0:00:00:00:00:07"));
    }

    @After
    public void tearDown() {
        Harness.finish();
        Locale.setDefault(locale);
    }

    private void open() {
        Harness.startApp();
        main = Harness.connect(pack).get();
        live = (LiveDataActivity) main.getCurrentActivity();
        Harness.idle(1000);
    }

    private String text(int id) {
        return ((TextView) live.findViewById(id)).getText().toString();
    }

    private boolean detailsShown() {
        return live.findViewById(R.id.llTopValue).getVisibility() == View.VISIBLE
                && live.findViewById(R.id.llBatteryView).getVisibility() == View.VISIBLE;
    }

    @Test
    public void figuresFollowThePackAndTheBackViewsLeave() {
        // Register 49 is set to 40, which the tab shows as 40 cells. Registers 71 to 78 are given
        // 3432 to 3439 for cells 32 to 39.
        pack.setRegister(49, 40);
        pack.setRegister(50, 10);
        for (int i = 32; i < 40; i++) pack.setRegister(71 + i - 32, 3400 + i);
        open();
        assertEquals("10.0A", text(R.id.tvDLValue));
        assertEquals("52.9V", text(R.id.tvDYValue));
        assertEquals("0", text(R.id.tvAlarmMaxNumber));
        assertEquals("8", text(R.id.tvTemperMaxNumber));
        assertEquals("40", text(R.id.tvDianChiMaxNumber));
        List<?> cells = ((DianChiNumberAdapter) ((MyGridView) live.findViewById(R.id.gridView)).getAdapter()).getmDataList();
        assertEquals(40, cells.size());
        // Each cell shows its register value divided by 1000 with three decimals, so 3432 becomes
        // 3.432V.
        assertEquals("3.432V", cells.get(32));
        assertEquals("3.439V", cells.get(39));
        assertEquals(live.getString(R.string.dianchi_bianma) + "DL16S100A0001", text(R.id.tvDianChiNumber));
        assertEquals(live.getString(R.string.ruanjian_banben) + "V2.1.5", text(R.id.tvAppVersion));
        assertTrue(detailsShown());

        pack.setRegister(0x8C, 3710);
        pack.setRegister(0x8E, 2710);
        Harness.idle(5000);
        // Changing the register pair changes the current after a refresh. The German locale then
        // switches the separator to a comma.
        assertEquals("34.7A", text(R.id.tvDLValue));
        pack.setRegister(0x8C, 3720);
        pack.setRegister(0x8E, 2720);
        Harness.idle(5000);
        assertEquals("33.7A", text(R.id.tvDLValue));
        Locale.setDefault(Locale.GERMANY);
        pack.setRegister(0x8C, 3710);
        pack.setRegister(0x8E, 2710);
        Harness.idle(5000);
        assertEquals("34,7A", text(R.id.tvDLValue));

        // tvBackType opens the start screen. tvBackList opens the scan list with
        // FLAG_ACTIVITY_CLEAR_TOP and finishes the tab.
        live.findViewById(R.id.tvBackType).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ConnectTypeActivity.class.getName(), next.getComponent().getClassName());
        live.findViewById(R.id.tvBackList).performClick();
        next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainBLEListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(live.isFinishing());
    }

    @Test
    public void alarmBitsMapToMessagesFromTheLowestBitUpAndUnmappedBitsAreDropped() {
        // Seven bits are set across registers 45 to 48 (one, two, one and three), yet five
        // messages are expected, so two of those bits have no message. The messages follow
        // register order, lowest bit first.
        pack.setRegister(45, 0x0001);
        pack.setRegister(46, 0x8001);
        pack.setRegister(47, 0x0002);
        pack.setRegister(48, 0x0019);
        open();
        LinearLayout rows = live.findViewById(R.id.llAlarmInfo);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) shown.add(((TextView) rows.getChildAt(i)).getText().toString());
        int[] expected = {R.string.alarm_dianya_guogao1, R.string.alarm_chongdian_guoliu1, R.string.alarm_fangmos_guowen,
                R.string.alarm_dianliu_mokuai, R.string.alarm_diya_jinchong};
        List<String> messages = new ArrayList<>();
        for (int id : expected) messages.add(live.getString(id));
        assertEquals(messages, shown);
        assertEquals("5", text(R.id.tvAlarmMaxNumber));
    }

    @Test
    public void detailsShowOnlyForTheDefaultPasswordACheckedOneOrDeveloperMode() {
        // A password other than the default keeps the details hidden and developer mode off.
        pack.setPassword("654321");
        open();
        assertEquals(Arrays.asList(false, false), Arrays.asList(detailsShown(), main.isDeveloperMode()));
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("XlinkOfficiaDemo", Context.MODE_PRIVATE);
        // Setting the developer flag in preferences shows the details after the next refresh.
        // Clearing it hides them, and a checked password on the control screen shows them again.
        SharedPreferencesUtil.keepShared(prefs, "IS_DEVELOPER_CHECKED", true);
        Harness.idle(5000);
        assertTrue(detailsShown());
        SharedPreferencesUtil.keepShared(prefs, "IS_DEVELOPER_CHECKED", false);
        Harness.idle(5000);
        assertEquals(false, detailsShown());
        main.setCheckedPwd(true);
        Harness.idle(5000);
        assertTrue(detailsShown());
    }
}
