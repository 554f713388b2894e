package com.inuker.bluetooth.otaHelp;

import com.inuker.bluetooth.NEWBLE.ConnectTypeActivity;
import com.inuker.bluetooth.data.BluetoothRegulate;

/**
 * Builds the OTA frames (big-endian numbers) and writes them to a pack's OTA characteristic.
 * Address query: A0 len(4) -> A0 startAddr(4). Data: A1 addr(4) n(1) data(n) -> A1 addr(4) 00.
 */
public class WriterOperation {
    public static final int MAX_DATA = 128;

    public byte[] getAddrFrame(int fileLength) {
        byte[] frame = new byte[5];
        frame[0] = (byte) 0xA0;
        putInt(frame, 1, fileLength);
        return frame;
    }

    public byte[] getDataFrame(int addr, byte[] file, int offset, int n) {
        byte[] frame = new byte[6 + n];
        frame[0] = (byte) 0xA1;
        putInt(frame, 1, addr);
        frame[5] = (byte) n;
        System.arraycopy(file, offset, frame, 6, n);
        return frame;
    }

    /** Returns false when the pack has no connection to write to. */
    public boolean send(String mac, byte[] frame) {
        BluetoothRegulate regulate = ConnectTypeActivity.getInstance().bleCombination.get(mac);
        if (regulate == null) {
            return false;
        }
        regulate.startSendOTAData(frame);
        return true;
    }

    static void putInt(byte[] b, int at, int v) {
        b[at] = (byte) (v >> 24);
        b[at + 1] = (byte) (v >> 16);
        b[at + 2] = (byte) (v >> 8);
        b[at + 3] = (byte) v;
    }
}
