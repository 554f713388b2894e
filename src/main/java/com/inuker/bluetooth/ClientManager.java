package com.inuker.bluetooth;

import android.content.Context;

import com.inuker.bluetooth.NEWBLE.ConnectTypeActivity;
import com.inuker.bluetooth.library.BluetoothClient;

/**
 * One BluetoothClient for the application. The start screen sets its instance before the first call, and its
 * application context identifies the running application (a new one gets a new client).
 */
public class ClientManager {
    private static BluetoothClient client;
    private static Context application;

    public static synchronized BluetoothClient getClient() {
        Context app = ConnectTypeActivity.getInstance().getApplicationContext();
        if (client == null || app != application) {
            application = app;
            client = new BluetoothClient(app);
        }
        return client;
    }
}
