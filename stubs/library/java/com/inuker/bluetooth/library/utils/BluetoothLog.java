// Small replacement of the vendored library com.inuker.bluetooth.library (only what the app calls).
package com.inuker.bluetooth.library.utils;

import android.util.Log;

public class BluetoothLog {
    public static void e(String msg) {
        Log.e("BluetoothLog", msg);
    }
}
