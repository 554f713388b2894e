/*
 * Checks the start screen's three connection modes and the scan list they open. Single saves
 * CONNECT_TYPE "0" and opens MainBLEListActivity at once. Parallel and series ask first through
 * the hint dialog and save "1" or "2". A mode change is ignored while a pack is still connecting;
 * once confirmed, it disconnects the pack and clears the remembered list. Assertions cover the
 * preferences, ClientManager's connection status and the activities the start screen starts.
 */
package com.inuker.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;
import com.inuker.bluetooth.NEWBLE.ConnectTypeActivity;
import com.inuker.bluetooth.NEWBLE.MainBLEListActivity;
import com.inuker.bluetooth.NEWBLE.MainControlActivity;
import com.inuker.bluetooth.standin.BatteryPack;
import com.inuker.bluetooth.standin.BatteryStandIn;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The connection mode and the scan list it opens (scan and connect through MainBLEListActivity). */
@RunWith(RobolectricTestRunner.class)
public class ConnectionModeTest {
    private static final String A = "C0:00:00:00:00:2A", B = "C0:00:00:00:00:2B";
    private ActivityController<MainBLEListActivity> list;

    @Before
    public void setUp() {
        Harness.reset();
        Harness.bluetoothOn();
    }

    @After
    public void tearDown() {
        // The scan list is built by the test, not by Harness, so it is torn down here before
        // Harness.finish.
        if (list != null) list.pause().stop().destroy();
        Harness.finish();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("XlinkOfficiaDemo", Context.MODE_PRIVATE);
    }

    /**
     * Returns the class of the next activity the start screen started, or null if none. Each call
     * consumes one entry.
     */
    private static String started(ConnectTypeActivity app) {
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void singleOpensTheScanListAtOnceWhereATappedPackConnects() {
        BatteryStandIn.add(new BatteryPack("DL-BMS-2", A));
        ConnectTypeActivity app = Harness.startApp().get();
        app.findViewById(R.id.llSingleUnit).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainBLEListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("0", prefs().getString("CONNECT_TYPE", null));

        // The list is built from the exact intent the start screen sent.
        list = Robolectric.buildActivity(MainBLEListActivity.class, next).setup();
        Harness.idle(100);
        ListView rows = list.get().findViewById(R.id.lvBLE);
        assertEquals(1, rows.getAdapter().getCount());
        rows.getAdapter().getView(0, null, rows).performClick();
        // The row tap shows the list's loading dialog. A second later the connection is up and the
        // dialog is gone. The start screen, not the list, has started the control screen.
        assertTrue(list.get().loadingDialog.isShowing());
        Harness.idle(1000);
        assertFalse(list.get().loadingDialog.isShowing());
        assertEquals(MainControlActivity.class.getName(), started(app));
        assertEquals(A, app.nowSelectDevice.getAddress());
        // The remembered list stores each pack as name, comma, address, followed by a semicolon.
        assertEquals("DL-BMS-2," + A + ";", prefs().getString("BLE_MAC_LIST", null));
        // State 2 is what a completed connection leaves; the start-up test below sees state 1
        // while the link is still coming up.
        assertEquals(2, app.mDevices.get(0).getState());
    }

    @Test
    public void parallelAndSeriesAskFirstUnlessAlreadyChosen() {
        ConnectTypeActivity app = Harness.startApp().get();
        int[] tabs = {R.id.llParallel, R.id.llSeries};
        int[] hints = {R.string.binglian_tishi, R.string.chuanlian_tishi};
        for (int i = 0; i < 2; i++) {
            app.findViewById(tabs[i]).performClick();
            Dialog ask = ShadowDialog.getLatestDialog();
            assertEquals(app.getString(hints[i]), ((TextView) ask.findViewById(R.id.tvContent)).getText().toString());
            // Cancel only closes the hint: no screen starts and the mode is not saved.
            ask.findViewById(R.id.tvCancel).performClick();
            assertFalse(ask.isShowing());
            assertNull(started(app));

            app.findViewById(tabs[i]).performClick();
            ask = ShadowDialog.getLatestDialog();
            ask.findViewById(R.id.tvConfirm).performClick();
            assertEquals(MainBLEListActivity.class.getName(), started(app));
            // Loop index 0 is parallel and saves "1", index 1 is series and saves "2".
            assertEquals("" + (i + 1), prefs().getString("CONNECT_TYPE", null));

            app.findViewById(tabs[i]).performClick();
            // Tapping the mode already chosen shows no new dialog, so the latest dialog is still
            // the confirmed one. It goes straight to the list.
            assertEquals(ask, ShadowDialog.getLatestDialog());
            assertEquals(MainBLEListActivity.class.getName(), started(app));
        }
    }

    @Test
    public void modeChangeIsRefusedWhileConnectingThenDisconnectsAndClearsTheList() {
        BatteryStandIn.add(new BatteryPack("DL-BMS-3", B));
        prefs().edit().putString("CONNECT_TYPE", "0").putString("BLE_MAC_LIST", "DL-BMS-3," + B + ";").commit();
        ConnectTypeActivity app = Harness.startApp().get();
        // Right after start the remembered pack is still connecting (state 1). Taps on either mode
        // then do nothing: no dialog and no screen.
        assertEquals(1, app.mDevices.get(0).getState());
        app.findViewById(R.id.llSingleUnit).performClick();
        app.findViewById(R.id.llSeries).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(started(app));

        Harness.idle(1000);
        assertEquals(2, ClientManager.getClient().getConnectStatus(B));
        // With the pack connected, confirming series disconnects it and empties both device
        // collections and the remembered list. It also saves "2", turns the series label white and
        // opens the list.
        app.findViewById(R.id.llSeries).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvConfirm).performClick();
        Harness.idle(100);
        assertTrue(app.mDevices.isEmpty());
        assertTrue(app.bleCombination.isEmpty());
        assertEquals("", prefs().getString("BLE_MAC_LIST", null));
        assertEquals("2", prefs().getString("CONNECT_TYPE", null));
        assertEquals(0, ClientManager.getClient().getConnectStatus(B));
        assertEquals(app.getColor(R.color.color_white), ((TextView) app.findViewById(R.id.tvSeries)).getCurrentTextColor());
        assertEquals(MainBLEListActivity.class.getName(), started(app));
    }
}
