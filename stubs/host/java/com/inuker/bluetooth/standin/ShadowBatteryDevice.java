// Battery stand-in (a plain stand-in, not the app): a stand-in pack's GATT server behind BluetoothDevice.connectGatt.
package com.inuker.bluetooth.standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * A known pack connects, offers fff0 (fff1 notify, fff2 write) and ff00 (ff01 notify, ff02 write), and answers
 * Modbus frames on fff1 and OTA frames on ff01 once their notifications are on; an unknown address fails (133).
 */
@Implements(BluetoothDevice.class)
public class ShadowBatteryDevice extends ShadowBluetoothDevice {
    static final UUID CCC = uuid("2902"), FFF0 = uuid("fff0"), FFF1 = uuid("fff1"), FFF2 = uuid("fff2"),
            FF00 = uuid("ff00"), FF01 = uuid("ff01"), FF02 = uuid("ff02");
    @RealObject
    private BluetoothDevice device;

    static UUID uuid(String s) {
        return UUID.fromString("0000" + s + "-0000-1000-8000-00805f9b34fb");
    }

    @Implementation
    @Override
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback, int transport) {
        Handler main = new Handler(Looper.getMainLooper());
        BatteryPack pack = BatteryStandIn.get(device.getAddress());
        if (pack == null) {
            BluetoothGatt gatt = super.connectGatt(context, autoConnect, callback, transport);
            // An unknown address fails after a fixed 100 ms whatever autoConnect says, while a
            // real attempt to an absent device waits on the stack's own timeout, or indefinitely
            // with autoConnect.
            main.postDelayed(() -> callback.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED), 100);
            return gatt;
        }
        Server server = new Server(pack, callback, main);
        BluetoothGatt gatt = super.connectGatt(context, autoConnect, server, transport);
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        // Services are fixed here rather than read from the pack, so discovery finds these two
        // whatever the pack holds.
        shadow.addDiscoverableService(service(shadow, FFF0, FFF1, FFF2));
        shadow.addDiscoverableService(service(shadow, FF00, FF01, FF02));
        main.postDelayed(() -> shadow.notifyConnection(device.getAddress()), 100);
        return gatt;
    }

    private static BluetoothGattService service(ShadowBluetoothGatt shadow, UUID id, UUID notify, UUID write) {
        BluetoothGattService s = new BluetoothGattService(id, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic n = new BluetoothGattCharacteristic(notify, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        n.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        s.addCharacteristic(n);
        s.addCharacteristic(new BluetoothGattCharacteristic(write, BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        shadow.allowCharacteristicNotification(n);
        return s;
    }

    /** Sits between Robolectric's GATT and the app's callback: forwards everything, answers the writes. */
    private static class Server extends BluetoothGattCallback {
        private final BatteryPack pack;
        private final BluetoothGattCallback app;
        private final Handler main;
        private final Set<UUID> notifying = new HashSet<>();

        Server(BatteryPack pack, BluetoothGattCallback app, Handler main) {
            this.pack = pack;
            this.app = app;
            this.main = main;
        }

        /**
         * Only the callbacks overridden below reach the app; reads, RSSI and PHY callbacks stop at
         * Server because it does not override them.
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            app.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            byte[] v = descriptor.getValue();
            if (v != null && v.length > 0 && v[0] != 0) notifying.add(descriptor.getCharacteristic().getUuid());
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value) {
            app.onCharacteristicChanged(gatt, c, value);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicWrite(gatt, c, status);
            byte[] v = c.getValue().clone();
            boolean modbus = c.getUuid().equals(FFF2);
            byte[] reply = modbus ? pack.modbus(v) : c.getUuid().equals(FF02) ? pack.ota(v) : null;
            UUID to = modbus ? FFF1 : FF01;
            if (reply == null || !notifying.contains(to)) return;
            BluetoothGattCharacteristic n = gatt.getService(modbus ? FFF0 : FF00).getCharacteristic(to);
            // Replies arrive as a notification a fixed 20 ms after the write callback.
            main.postDelayed(() -> {
                n.setValue(reply);
                app.onCharacteristicChanged(gatt, n, reply);
            }, 20);
        }
    }
}
