// Battery stand-in (a plain stand-in, not the app): the phone's Bluetooth adapter as the stand-in packs see it.
package com.inuker.bluetooth.standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/** startLeScan reports every stand-in pack once with its scan record; enable/disable send ACTION_STATE_CHANGED. */
@Implements(BluetoothAdapter.class)
public class ShadowBatteryAdapter extends ShadowBluetoothAdapter {
    @RealObject
    private BluetoothAdapter adapter;

    @Implementation
    @Override
    protected boolean startLeScan(UUID[] uuids, BluetoothAdapter.LeScanCallback callback) {
        if (!super.startLeScan(uuids, callback)) return false;
        for (BatteryPack pack : BatteryStandIn.all()) {
            BluetoothDevice device = adapter.getRemoteDevice(pack.address.toUpperCase());
            shadowOf(device).setName(pack.name);
            new Handler(Looper.getMainLooper()).post(() -> {
                // Each pack reports once with a fixed RSSI of -60; a real scan repeats with
                // measured strength.
                if (getLeScanCallbacks().contains(callback)) callback.onLeScan(device, -60, pack.scanRecord());
            });
        }
        return true;
    }

    @Implementation
    @Override
    protected boolean enable() {
        return change(true);
    }

    @Implementation
    @Override
    protected boolean disable() {
        return change(false);
    }

    private boolean change(boolean on) {
        int old = getState(), now = on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF;
        // Jumps straight to ON or OFF, skipping the real adapter's TURNING states.
        setState(now);
        if (old != now) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, old).putExtra(BluetoothAdapter.EXTRA_STATE, now));
        }
        return true;
    }
}
