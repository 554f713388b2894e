// Small replacement of the vendored library com.inuker.bluetooth.library (only what the app calls).
package com.inuker.bluetooth.library.search;

import android.bluetooth.BluetoothDevice;

/** A found or remembered device; state 1 connecting, 2 connected, 3 failed. */
public class SearchResult {
    private final String address;
    private final String name;
    private int state;
    private boolean record;
    public String versions = "";

    public SearchResult(BluetoothDevice device) {
        this(device.getAddress(), device.getName());
    }

    public SearchResult(String address, String name) {
        this.address = address;
        this.name = name == null ? "" : name;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setRecord(boolean record) {
        this.record = record;
    }
}
