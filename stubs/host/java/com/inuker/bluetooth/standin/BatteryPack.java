// Battery stand-in (a device, a plain stand-in): one pack's Modbus register table and its OTA memory.
package com.inuker.bluetooth.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Default registers (a sane 16-cell LFP pack), unsigned 16-bit:
 * run 0-15 cells 3300+i mV (3300..3315), 32-35 temperatures 65,66,65,66 (25/26 C), 40 pack 529 (52.9 V),
 * 41 current 30100 (10.0 A), 42 SOC 805 (80.5 %), 43 max 3315, 44 min 3300, 45-48 alarms 0, 49 cells 16,
 * 50 temperatures 4, 51 cycles 12, 52 balancing 1, 53 charge MOS 1, 54 discharge MOS 1, 55 average 3307,
 * 56 difference 15, 57 power 529 W; balancing state 62-64: on 1, current 12 (1.2 A), cell 16;
 * set 0x80 1000 (100.0 AH), 0x81 3200, 0x82-0x88 16,16,0,0,4,0,0, 0x89 type 0 (LFP), 0x8A sleep 300 s,
 * 0x8C cell over 3650, 0x8E cell under 2500, 0x90 pack over 584, 0x92 pack under 400,
 * 0x94 charge over-current 29000 (100 A), 0x96 discharge over-current 31000 (100 A), 0x98 95 (55 C),
 * 0x9A 40 (0 C), 0x9C 100 (60 C), 0x9E 20 (-20 C), 0xA0 300 mV, 0xA2 10, 0xA3 3400, 0xA4 30, 0xA5 1, 0xA6 1,
 * 0xA7 SOC 805, 0xA8 120 (80 C); 169-184 "DL16S100A0001", 185-200 "V2.1.5", password 201-203 "123456";
 * 0xCC balancing current 20 (2.0 A), 0xCD series 16, 0xCE switch 1; 209 communication mode 1 (CAN),
 * 210 protocol 2. Scan record: 02 01 06 04 FF 02 01 05 (version 2.1.5), zero-padded to 62 bytes.
 */
public class BatteryPack {
    public static final int OTA_START = 0x2000;
    public final String name;
    public final String address;
    private final int[] reg = new int[0x10000];
    private final List<String> requests = new ArrayList<>();
    private byte[] scanRecord;
    private boolean answering = true;
    private byte[] ota;

    public BatteryPack(String name, String address) {
        this.name = name;
        this.address = address;
        for (int i = 0; i < 16; i++) reg[i] = 3300 + i;
        int[] run = {65, 66, 65, 66, 0, 0, 0, 0, 529, 30100, 805, 3315, 3300, 0, 0, 0, 0, 16, 4, 12, 1, 1, 1, 3307, 15, 529};
        System.arraycopy(run, 0, reg, 32, run.length);
        reg[62] = 1;
        reg[63] = 12;
        reg[64] = 16;
        int[] set = {1000, 3200, 16, 16, 0, 0, 4, 0, 0, 0, 300, 0, 3650, 0, 2500, 0, 584, 0, 400, 0, 29000, 0, 31000, 0,
                95, 0, 40, 0, 100, 0, 20, 0, 300, 0, 10, 3400, 30, 1, 1, 805, 120};
        System.arraycopy(set, 0, reg, 0x80, set.length);
        text(169, "DL16S100A0001", 32);
        text(185, "V2.1.5", 32);
        setPassword("123456");
        reg[0xCC] = 20;
        reg[0xCD] = 16;
        reg[0xCE] = 1;
        reg[209] = 1;
        reg[210] = 2;
        setScanVersion(2, 1, 5);
    }

    public synchronized void setRegister(int addr, int value) {
        reg[addr] = value & 0xFFFF;
    }

    public synchronized int getRegister(int addr) {
        return reg[addr];
    }

    public void setPassword(String pwd) {
        text(201, pwd, 6);
    }

    public void setScanVersion(int major, int minor, int patch) {
        byte[] r = new byte[62];
        byte[] head = {2, 1, 6, 4, (byte) 0xFF, (byte) major, (byte) minor, (byte) patch};
        System.arraycopy(head, 0, r, 0, head.length);
        scanRecord = r;
    }

    public void setScanRecord(byte[] record) {
        scanRecord = record.clone();
    }

    public byte[] scanRecord() {
        return scanRecord.clone();
    }

    public void setAnswering(boolean answering) {
        this.answering = answering;
    }

    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized byte[] otaImage() {
        return ota == null ? null : ota.clone();
    }

    private void text(int addr, String s, int chars) {
        for (int i = 0; i < chars; i += 2) {
            int hi = i < s.length() ? s.charAt(i) : 0, lo = i + 1 < s.length() ? s.charAt(i + 1) : 0;
            setRegister(addr + i / 2, hi << 8 | lo);
        }
    }

    /** A Modbus frame from characteristic fff2; returns the reply, or null for none. */
    synchronized byte[] modbus(byte[] f) {
        StringBuilder hex = new StringBuilder();
        for (byte b : f) hex.append(String.format("%02X", b));
        requests.add(hex.toString());
        if (!answering || f.length < 8 || (f[0] & 0xFF) != 0xD2 || crc(f, f.length - 2) != u16(f, f.length - 2, true)) return null;
        int fn = f[1], addr = u16(f, 2, false), n = u16(f, 4, false);
        byte[] r;
        if (fn == 3 && f.length == 8 && addr + n <= reg.length) {
            r = new byte[5 + 2 * n];
            r[2] = (byte) (2 * n);
            for (int i = 0; i < n; i++) {
                r[3 + 2 * i] = (byte) (reg[addr + i] >> 8);
                r[4 + 2 * i] = (byte) reg[addr + i];
            }
        } else if (fn == 6 && f.length == 8) {
            reg[addr] = n;
            r = Arrays.copyOf(f, 8);
        } else if (fn == 0x10 && f.length == 9 + 2 * n && (f[6] & 0xFF) == 2 * n && addr + n <= reg.length) {
            for (int i = 0; i < n; i++) reg[addr + i] = u16(f, 7 + 2 * i, false);
            r = Arrays.copyOf(f, 8);
        } else {
            return null;
        }
        r[0] = f[0];
        r[1] = f[1];
        int c = crc(r, r.length - 2);
        r[r.length - 2] = (byte) c;
        r[r.length - 1] = (byte) (c >> 8);
        return r;
    }

    /** An OTA frame from characteristic ff02; returns the reply, or null for none. */
    synchronized byte[] ota(byte[] f) {
        if (!answering || f.length < 5) return null;
        int a = (f[1] & 0xFF) << 24 | (f[2] & 0xFF) << 16 | (f[3] & 0xFF) << 8 | (f[4] & 0xFF);
        if ((f[0] & 0xFF) == 0xA0) {
            ota = new byte[a];
            return new byte[]{(byte) 0xA0, 0, 0, OTA_START >> 8, 0};
        }
        if ((f[0] & 0xFF) != 0xA1 || f.length < 6 || ota == null) return null;
        int n = f[5] & 0xFF, at = a - OTA_START;
        boolean ok = n <= 128 && f.length == 6 + n && at >= 0 && at + n <= ota.length;
        if (ok) System.arraycopy(f, 6, ota, at, n);
        byte[] ack = Arrays.copyOf(f, 6);
        ack[5] = (byte) (ok ? 0 : 1);
        return ack;
    }

    private static int u16(byte[] b, int i, boolean lowFirst) {
        int x = b[i] & 0xFF, y = b[i + 1] & 0xFF;
        return lowFirst ? y << 8 | x : x << 8 | y;
    }

    private static int crc(byte[] b, int len) {
        int c = 0xFFFF;
        for (int i = 0; i < len; i++) {
            c ^= b[i] & 0xFF;
            for (int k = 0; k < 8; k++) c = (c & 1) != 0 ? c >> 1 ^ 0xA001 : c >> 1;
        }
        return c;
    }
}
