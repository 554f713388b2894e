/*
 * Exercises the start screen with packs registered in BatteryStandIn. On start it connects the
 * remembered list. A row tap retries and a tap on tvState removes the pack. With Bluetooth off, a
 * prompt switches it on and scans. The screen shows combined readings for each connection mode.
 * Rows are inflated straight from the list adapter and read through their tvState text. tearDown
 * restores the default locale because one test changes it.
 */
package com.inuker.bluetooth;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.inuker.bluetooth.NEWBLE.ConnectTypeActivity;
import com.inuker.bluetooth.standin.BatteryPack;
import com.inuker.bluetooth.standin.BatteryStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Remembered packs, scan, connect and the start-screen readings, with stand-in packs. */
@RunWith(RobolectricTestRunner.class)
public class LinkJobsTest {
    private static final String A = "C0:00:00:00:00:0A", B = "C0:00:00:00:00:0B";
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() {
        Harness.reset();
    }

    @After
    public void tearDown() {
        Harness.finish();
        Locale.setDefault(locale);
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("XlinkOfficiaDemo", Context.MODE_PRIVATE);
    }

    private static View row(ConnectTypeActivity app, int i) {
        ListView list = app.findViewById(R.id.listview);
        return list.getAdapter().getView(i, null, list);
    }

    private static String state(ConnectTypeActivity app, int i) {
        return ((TextView) row(app, i).findViewById(R.id.tvState)).getText().toString();
    }

    private static String text(ConnectTypeActivity app, int id) {
        return ((TextView) app.findViewById(id)).getText().toString();
    }

    @Test
    public void rememberedPacksConnectOrFailRetryAndRemove() {
        BatteryStandIn.add(new BatteryPack("DL-A", A));
        // B is remembered but not yet registered, so its connection fails while A's succeeds.
        prefs().edit().putString("BLE_MAC_LIST", "DL-A," + A + ";DL-B," + B + ";").commit();
        Harness.bluetoothOn();
        ConnectTypeActivity app = Harness.startApp().get();
        // The state texts are the app's strings for connecting, connected and failed.
        assertEquals("正在连接", state(app, 0));
        Harness.idle(1000);
        assertEquals("已连接", state(app, 0));
        assertEquals("连接失败", state(app, 1));

        BatteryStandIn.add(new BatteryPack("DL-B", B));
        // Once B exists, tapping its failed row connects it.
        row(app, 1).performClick();
        Harness.idle(1000);
        assertEquals("已连接", state(app, 1));

        // Tapping row 0's state text forgets A: its row, its entry in the remembered list and its
        // connection all go.
        row(app, 0).findViewById(R.id.tvState).performClick();
        assertEquals(1, app.mDevices.size());
        assertEquals("DL-B," + B + ";", prefs().getString("BLE_MAC_LIST", null));
        assertEquals(0, ClientManager.getClient().getConnectStatus(A));

        // A dropped link to B, which has moved up to row 0, turns that row back to failed.
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(B)).getBluetoothGatts();
        ((ShadowBluetoothGatt) Shadow.extract(gatts.get(gatts.size() - 1))).notifyDisconnection(B);
        Harness.idle(0);
        assertEquals("连接失败", state(app, 0));
    }

    @Test
    public void scanWithBluetoothOffAsksThenListsOnlyDlPacks() {
        BatteryStandIn.add(new BatteryPack("DL-BMS-1", A));
        BatteryStandIn.add(new BatteryPack("XY-OTHER", B));
        ConnectTypeActivity app = Harness.startApp().get();
        // With Bluetooth off, the start screen opens a prompt. Confirm turns the adapter on and
        // scans.
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        prompt.findViewById(R.id.tvConfirm).performClick();
        Harness.idle(100);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // The pack not named DL- is left out. The kept scan record begins with the bytes
        // FirmwareTest's record(4, 5) builds.
        assertEquals(1, app.searchBle.size());
        assertEquals("DL-BMS-1", app.searchBle.get(0).getName());
        assertTrue(app.searchBle.get(0).versions.startsWith("02010604FF020105"));
    }

    @Test
    public void startScreenAddsUpReadingsPerModeAndClearsWithoutPacks() {
        BatteryStandIn.add(new BatteryPack("DL-A", A)).setRegister(41, 30100);
        BatteryStandIn.get(A).setRegister(40, 500);
        BatteryStandIn.add(new BatteryPack("DL-B", B)).setRegister(41, 30120);
        BatteryStandIn.get(B).setRegister(40, 520);
        prefs().edit().putString("BLE_MAC_LIST", "DL-A," + A + ";DL-B," + B + ";").putString("CONNECT_TYPE", "0").commit();
        Harness.bluetoothOn();
        ConnectTypeActivity app = Harness.startApp().get();
        // Single mode shows one pack. Parallel (1) adds the currents to 22.0A and series (2) adds
        // the voltages to 102.0V. Power is 561 W for one pack and 1124 or 1122 W for the two
        // combined modes.
        String[][] expected = {{"11.0A", "51.0V", "561.0W"}, {"22.0A", "51.0V", "1124.0W"}, {"11.0A", "102.0V", "1122.0W"}};
        for (int mode = 0; mode < 3; mode++) {
            prefs().edit().putString("CONNECT_TYPE", "" + mode).commit();
            Harness.idle(5500);
            assertEquals(expected[mode][0], text(app, R.id.tvDLValue));
            assertEquals(expected[mode][1], text(app, R.id.tvDYValue));
            assertEquals(expected[mode][2], text(app, R.id.tvGLValue));
        }
        Locale.setDefault(Locale.GERMANY);
        BatteryStandIn.get(A).setRegister(0x8C, 3710);
        BatteryStandIn.get(A).setRegister(0x8E, 2710);
        Harness.idle(5500);
        // Under a German locale the start screen keeps a point as decimal separator, unlike the
        // live data tab.
        assertEquals("23.4A", text(app, R.id.tvDLValue));
        // Two taps on row 0 remove A and then B, which moved up. With no packs left the readings
        // are blank.
        row(app, 0).findViewById(R.id.tvState).performClick();
        row(app, 0).findViewById(R.id.tvState).performClick();
        Harness.idle(5500);
        assertEquals("", text(app, R.id.tvDLValue));
        assertEquals("", text(app, R.id.tvGLValue));
    }
}
