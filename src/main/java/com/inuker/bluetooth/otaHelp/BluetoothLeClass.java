package com.inuker.bluetooth.otaHelp;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

/** The start screen's handle on the phone's Bluetooth adapter. */
public class BluetoothLeClass {
    private final Context mContext;
    private final BluetoothAdapter mBluetoothAdapter;

    public BluetoothLeClass(Context context, BluetoothAdapter adapter) {
        mContext = context;
        mBluetoothAdapter = adapter;
    }
}
