// Small replacement of the vendored library com.inuker.bluetooth.library (only what the app calls).
package com.inuker.bluetooth.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.inuker.bluetooth.library.connect.listener.BluetoothStateListener;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A BLE client on android.bluetooth: one GATT link per address, its operations run one at a time on the
 * main thread. Response codes: 0 success, otherwise the GATT status or -1.
 */
public class BluetoothClient {
    public static final int STATUS_CONNECTED = 2;
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public interface Response {
        void onResponse(int code);
    }

    public interface Listener {
        void onNotify(UUID character, byte[] value);

        void onDisconnected(String mac);
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Link> links = new HashMap<>();
    private final List<BluetoothStateListener> stateListeners = new ArrayList<>();

    public BluetoothClient(Context context) {
        this.context = context.getApplicationContext();
        this.context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
                    for (BluetoothStateListener l : new ArrayList<>(stateListeners)) {
                        l.onBluetoothStateChanged(state == BluetoothAdapter.STATE_ON);
                    }
                }
            }
        }, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    public void registerBluetoothStateListener(BluetoothStateListener listener) {
        stateListeners.add(listener);
    }

    public void unregisterBluetoothStateListener(BluetoothStateListener listener) {
        stateListeners.remove(listener);
    }

    public int getConnectStatus(String mac) {
        Link link = links.get(mac);
        return link == null ? 0 : link.status;
    }

    /** Connects (or reuses a live link); a later loss of the link goes to listener.onDisconnected. */
    public void connect(String mac, int timeoutMs, Listener listener, Response response) {
        Link old = links.get(mac);
        if (old != null && old.status == STATUS_CONNECTED) {
            old.listener = listener;
            handler.post(() -> response.onResponse(0));
            return;
        }
        if (old != null) old.close();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled() || !BluetoothAdapter.checkBluetoothAddress(mac)) {
            handler.post(() -> response.onResponse(-1));
            return;
        }
        Link link = new Link(mac, listener, response);
        links.put(mac, link);
        handler.postDelayed(link, timeoutMs);
        // A single attempt that ends at link-up; the library's connect can also retry and
        // discovers services itself, which here need the separate discoverServices call.
        link.gatt = adapter.getRemoteDevice(mac).connectGatt(context, false, link, BluetoothDevice.TRANSPORT_LE);
    }

    public void disconnect(String mac) {
        Link link = links.get(mac);
        if (link != null) link.close();
    }

    public void requestMtu(String mac, int mtu, Response response) {
        run(mac, response, g -> g.requestMtu(mtu));
    }

    public void discoverServices(String mac, Response response) {
        run(mac, response, BluetoothGatt::discoverServices);
    }

    public boolean hasService(String mac, UUID service) {
        Link link = links.get(mac);
        return link != null && link.gatt.getService(service) != null;
    }

    @SuppressWarnings("deprecation")
    public void notify(String mac, UUID service, UUID character, Response response) {
        // Notified values go to the Listener given to connect, without the service UUID; the
        // library instead hands them, with service and characteristic, to the response passed to
        // notify.
        run(mac, response, g -> {
            BluetoothGattCharacteristic c = characteristic(g, service, character);
            BluetoothGattDescriptor d = c == null ? null : c.getDescriptor(CCC);
            if (d == null || !g.setCharacteristicNotification(c, true)) return false;
            d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            return g.writeDescriptor(d);
        });
    }

    @SuppressWarnings("deprecation")
    public void write(String mac, UUID service, UUID character, byte[] value, Response response) {
        run(mac, response, g -> {
            BluetoothGattCharacteristic c = characteristic(g, service, character);
            if (c == null) return false;
            c.setValue(value);
            return g.writeCharacteristic(c);
        });
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGatt gatt, UUID service, UUID character) {
        BluetoothGattService s = gatt.getService(service);
        return s == null ? null : s.getCharacteristic(character);
    }

    private interface Op {
        boolean start(BluetoothGatt gatt);
    }

    private void run(String mac, Response response, Op op) {
        Link link = links.get(mac);
        if (link == null || link.status != STATUS_CONNECTED) {
            handler.post(() -> response.onResponse(-1));
            return;
        }
        link.ops.add(() -> {
            link.pending = response;
            if (!op.start(link.gatt)) link.done(-1);
        });
        if (link.pending == null) link.next();
    }

    /** One GATT link; as a Runnable it is the connect timeout. Callbacks come back on the main thread. */
    private class Link extends BluetoothGattCallback implements Runnable {
        final String mac;
        final ArrayDeque<Runnable> ops = new ArrayDeque<>();
        Listener listener;
        Response pending;
        BluetoothGatt gatt;
        int status = 1;

        Link(String mac, Listener listener, Response connect) {
            this.mac = mac;
            this.listener = listener;
            this.pending = connect;
        }

        @Override
        public void run() {
            if (status != STATUS_CONNECTED) lost(-1);
        }

        void done(int code) {
            Response r = pending;
            pending = null;
            if (r != null) r.onResponse(code);
            next();
        }

        void next() {
            if (pending == null && !ops.isEmpty() && links.get(mac) == this) ops.poll().run();
        }

        void close() {
            handler.removeCallbacks(this);
            if (links.get(mac) == this) links.remove(mac);
            status = 0;
            ops.clear();
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
            }
        }

        void lost(int code) {
            boolean wasConnected = status == STATUS_CONNECTED;
            Response r = pending;
            pending = null;
            close();
            if (r != null) r.onResponse(code);
            if (wasConnected) listener.onDisconnected(mac);
        }

        private void post(Runnable r) {
            handler.post(() -> {
                if (links.get(mac) == this) r.run();
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int st, int newState) {
            post(() -> {
                if (newState == BluetoothProfile.STATE_CONNECTED && st == BluetoothGatt.GATT_SUCCESS) {
                    handler.removeCallbacks(this);
                    status = STATUS_CONNECTED;
                    done(0);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    lost(st == 0 ? -1 : st);
                }
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int st) {
            post(() -> done(st));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int st) {
            post(() -> done(st));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int st) {
            post(() -> done(st));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int st) {
            post(() -> done(st));
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            byte[] value = c.getValue().clone();
            UUID id = c.getUuid();
            post(() -> listener.onNotify(id, value));
        }
    }
}
