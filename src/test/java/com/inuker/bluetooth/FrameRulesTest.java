/*
 * Checks the request frames CreateCtrDataHelper builds and how a BluetoothRegulate link treats
 * replies. Requests queue: the next one goes out once the pending one is answered or times out.
 * notify injects frames through the GATT callback as though the pack had sent them. Results are
 * read from DataAnalysisHelper's state map and from the app's broadcasts.
 */
package com.inuker.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;

import com.inuker.bluetooth.NEWBLE.ConnectTypeActivity;
import com.inuker.bluetooth.data.BaseVolume;
import com.inuker.bluetooth.data.BluetoothRegulate;
import com.inuker.bluetooth.data.CreateCtrDataHelper;
import com.inuker.bluetooth.data.DataAnalysisHelper;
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

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Modbus frames: CRC and request forms, replies tied to their request, bad CRC ignored, timeout. */
@RunWith(RobolectricTestRunner.class)
public class FrameRulesTest {
    private static final String MAC = "C0:00:00:00:00:0A";
    private static final CreateCtrDataHelper.Companion F = CreateCtrDataHelper.Companion;

    @Before
    public void setUp() {
        Harness.reset();
    }

    @After
    public void tearDown() {
        Harness.finish();
    }

    @Test
    public void requestFormsCarryTheModbusCrc() {
        // Register and count take four hex digits each, so a count of 62 appears as 003E. A
        // negative value is sent as its 16-bit two's complement, so -20 becomes FFEC.
        assertEquals("D2030000003ED7B9", F.getReadDataByLocNumber(0, 62));
        assertEquals("D2060089FFEC0BFE", F.getWriteDataByLocNumber(0x89, -20));
        assertEquals("D21000D10002040001000248B9", F.getWriteDataByLocNumber(209, "00010002", 2));
        // A two-digit password gives a frame as long as a six-digit one, with the missing places
        // filled by zero bytes.
        assertEquals("D21000C9000306313233343536EDE8", F.getWritePwd("123456"));
        assertEquals("D21000C90003063132000000003424", F.getWritePwd("12"));
    }

    @Test
    public void repliesMustAnswerTheirRequestAndSilenceTimesOut() {
        BatteryPack pack = BatteryStandIn.add(new BatteryPack("DL-A", MAC));
        pack.setPassword("654321");
        RuntimeEnvironment.getApplication().getSharedPreferences("XlinkOfficiaDemo", Context.MODE_PRIVATE)
                .edit().putString("BLE_MAC_LIST", "DL-A," + MAC + ";").commit();
        Harness.bluetoothOn();
        ConnectTypeActivity app = Harness.startApp().get();
        Harness.idle(1000);
        BluetoothRegulate link = app.bleCombination.get(MAC);
        assertTrue(link.isB40);
        // Two reads queued back to back reach the pack one at a time.
        link.startSendData(F.getReadDataByLocNumber(201, 3));
        link.startSendData(F.getReadDataByLocNumber(209, 2));
        Harness.idle(0);
        assertEquals(1, pack.requests().size());

        // Neither injected frame answers the pending read. The first is a write reply and the
        // second ends in FFFF where the CRC goes, so nothing is stored yet.
        notify(F.getWriteDataByLocNumber(0x89, 1));
        notify("D20306363534333231FFFF");
        Harness.idle(0);
        assertNull(DataAnalysisHelper.Companion.getDeviceStateMap().get(MAC));
        // After 100 ms the pack's own reply to the first read is taken. The password is stored and
        // announced in a broadcast carrying the pack's address.
        Harness.idle(100);
        assertEquals("654321", DataAnalysisHelper.Companion.getDeviceStateMap().get(MAC).getStrControlPwd());
        assertEquals(MAC, last("BROADCAST_RECVPIPE_TYPE_PWD").getStringExtra("BLE_MAC"));
        Harness.idle(100);
        // Another 100 ms lets the queued second read go out and be answered.
        assertEquals(2, DataAnalysisHelper.Companion.getDeviceStateMap().get(MAC).getProtocolType());

        pack.setAnswering(false);
        link.startSendData(F.getReadDataByLocNumber(201, 3));
        link.startSendData(F.getReadDataByLocNumber(209, 2));
        // With the pack silent, only the first new read has gone out by 2.9 s, making three
        // requests in all. By 3.1 s the link has given up on it, broadcast a timeout and sent the
        // queued read.
        Harness.idle(2900);
        assertEquals(3, pack.requests().size());
        Harness.idle(200);
        assertEquals(4, pack.requests().size());
        assertTrue(last("BROADCAST_SEND_TIMEOUT") != null);
    }

    private static void notify(String hex) {
        // The latest GATT opened to the address is the live link.
        BluetoothGatt gatt = last(shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)).getBluetoothGatts());
        BluetoothGattCharacteristic c = gatt.getService(BluetoothRegulate.SERVICE).getCharacteristic(BluetoothRegulate.NOTIFY);
        byte[] value = BaseVolume.hexStringToBytes(hex);
        c.setValue(value);
        ((ShadowBluetoothGatt) Shadow.extract(gatt)).getGattCallback().onCharacteristicChanged(gatt, c, value);
    }

    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }

    /**
     * Returns the newest broadcast with the action, or null if there is none.
     */
    private static Intent last(String action) {
        Intent found = null;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(i.getAction())) found = i;
        }
        return found;
    }
}
