// Small replacement of the vendored library com.inuker.bluetooth.library (only what the app calls).
package com.inuker.bluetooth.library.connect.listener;

public interface BluetoothStateListener {
    void onBluetoothStateChanged(boolean openOrClosed);
}
