package com.inuker.bluetooth.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.inuker.bluetooth.ClientManager;
import com.inuker.bluetooth.library.BluetoothClient;

import org.greenrobot.eventbus.EventBus;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.UUID;

/**
 * The link to one pack. It connects at once: connect, MTU 247, services, notifications, each stage reported to
 * the listener. Modbus requests then go out one at a time; a reply must answer the request (address, function,
 * register, length, CRC) and goes to DataAnalysisHelper; no reply within 3 s gives onSendOutTime and the next
 * request goes out. A loss of the link afterwards posts MessageWrap(mac, false) on EventBus.
 */
public class BluetoothRegulate {
    public static final UUID SERVICE = uuid("fff0"), NOTIFY = uuid("fff1"), WRITE = uuid("fff2"),
            OTA_SERVICE = uuid("ff00"), OTA_NOTIFY = uuid("ff01"), OTA_WRITE = uuid("ff02");
    private static final int MTU = 247, CONNECT_TIMEOUT = 10000, REPLY_TIMEOUT = 3000;
    /** The pack has the OTA service (0000ff00). */
    public boolean isB40;
    private final String mac;
    private final Context context;
    private final OnConnectListener listener;
    private final BluetoothClient client = ClientManager.getClient();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LinkedList<String> queue = new LinkedList<>();
    private final Runnable timeout = this::timedOut;
    private boolean ready;
    private byte[] request;
    private byte[] buffer = new byte[0];

    private static UUID uuid(String s) {
        return UUID.fromString("0000" + s + "-0000-1000-8000-00805f9b34fb");
    }

    public BluetoothRegulate(String mac, Context context, OnConnectListener listener) {
        this.mac = mac;
        this.context = context;
        this.listener = listener;
        client.connect(mac, CONNECT_TIMEOUT, new BluetoothClient.Listener() {
            @Override
            public void onNotify(UUID character, byte[] value) {
                if (OTA_NOTIFY.equals(character)) {
                    listener.onNotifyOTA(mac, true, value);
                } else {
                    onReply(value);
                }
            }

            @Override
            public void onDisconnected(String m) {
                ready = false;
                request = null;
                queue.clear();
                handler.removeCallbacks(timeout);
                EventBus.getDefault().post(new MessageWrap(mac, false));
            }
        }, code -> {
            listener.onBLEConnect(mac, code == 0);
            if (code == 0) client.requestMtu(mac, MTU, this::mtuSet);
        });
    }

    private void mtuSet(int code) {
        if (code != 0) client.disconnect(mac);
        listener.onSetMTU(mac, code == 0);
        if (code == 0) client.discoverServices(mac, this::servicesFound);
    }

    private void servicesFound(int code) {
        boolean ok = code == 0 && client.hasService(mac, SERVICE);
        isB40 = ok && client.hasService(mac, OTA_SERVICE);
        if (!ok) client.disconnect(mac);
        listener.onGetServer(mac, ok);
        if (ok) {
            client.notify(mac, SERVICE, NOTIFY, c -> {
                if (c == 0 && isB40) {
                    client.notify(mac, OTA_SERVICE, OTA_NOTIFY, this::notifyOn);
                } else {
                    notifyOn(c);
                }
            });
        }
    }

    private void notifyOn(int code) {
        ready = code == 0;
        if (!ready) client.disconnect(mac);
        listener.onNotifyRsp(mac, ready, String.valueOf(code));
        sendNext();
    }

    /** Queues one Modbus request (hex). */
    public void startSendData(String hex) {
        queue.add(hex);
        sendNext();
    }

    /** Writes one OTA frame to ff02 (any thread); the answers come to onNotifyOTA. */
    public void startSendOTAData(byte[] frame) {
        handler.post(() -> client.write(mac, OTA_SERVICE, OTA_WRITE, frame,
                code -> listener.onSendDataResult(String.valueOf(code), code == 0)));
    }

    private void sendNext() {
        if (!ready || request != null || queue.isEmpty()) return;
        request = BaseVolume.hexStringToBytes(queue.poll());
        buffer = new byte[0];
        handler.postDelayed(timeout, REPLY_TIMEOUT);
        client.write(mac, SERVICE, WRITE, request, code -> listener.onSendDataResult(String.valueOf(code), code == 0));
    }

    private void timedOut() {
        String hex = BaseVolume.bytesToHexString(request);
        request = null;
        listener.onSendOutTime(hex, queue.isEmpty());
        sendNext();
    }

    /** Gathers the notifications of one reply; a whole frame that answers the request is analysed. */
    private void onReply(byte[] value) {
        if (request == null) return;
        if (value.length > 1 && value[0] == request[0] && value[1] == request[1]) buffer = new byte[0];
        byte[] b = Arrays.copyOf(buffer, buffer.length + value.length);
        System.arraycopy(value, 0, b, buffer.length, value.length);
        int need = request[1] == 3 ? 5 + 2 * ((request[4] & 0xFF) << 8 | request[5] & 0xFF) : 8;
        buffer = b.length < need ? b : new byte[0];
        if (b.length != need || !answers(b)) return;
        handler.removeCallbacks(timeout);
        byte[] req = request;
        request = null;
        DataAnalysisHelper.Companion.analysis(context, mac, req, b);
        sendNext();
    }

    private boolean answers(byte[] b) {
        int crc = CreateCtrDataHelper.Companion.crc16(b, b.length - 2);
        boolean ok = b[0] == request[0] && b[1] == request[1]
                && (b[b.length - 2] & 0xFF) == (crc & 0xFF) && (b[b.length - 1] & 0xFF) == crc >> 8;
        if (request[1] == 3) return ok && (b[2] & 0xFF) == b.length - 5;
        for (int i = 2; i < 6; i++) ok &= b[i] == request[i];
        return ok;
    }

    public interface OnConnectListener {
        void onBLEConnect(String mac, boolean isConnect);

        void onSetMTU(String mac, boolean isSetMTU);

        void onGetServer(String mac, boolean isGetServer);

        void onNotifyRsp(String mac, boolean isRsp, String codeStr);

        void onNotifyOTA(String mac, boolean isRsp, byte[] responseData);

        void onSendOutTime(String request, boolean isQueueEmpty);

        void onSendDataResult(String codeStr, boolean isSuccess);
    }
}
