package com.inuker.bluetooth.otaHelp;

import android.os.Handler;

/**
 * One OTA phase. The activity hands each answer over through recvValue and isResultCallBack;
 * isRun false (or an interrupt) ends the thread quietly.
 */
public abstract class OTAThread extends Thread {
    static final int PROGRESS = 111, STOP = 222, LOG = 333, START_ADDR = 444;
    static final int TRIES = 3;

    public volatile byte[] recvValue;
    public volatile boolean isResultCallBack;
    public volatile boolean isRun = true;

    final Handler handler;
    final WriterOperation writer;
    final String mac;
    final int waitMs;

    OTAThread(Handler handler, WriterOperation writer, String mac, int waitMs) {
        this.handler = handler;
        this.writer = writer;
        this.mac = mac;
        this.waitMs = waitMs;
    }

    /**
     * Writes frame and waits waitMs for an answer starting with expect, writing it again up to
     * TRIES times; null when the pack stays silent.
     */
    byte[] ask(byte[] frame, byte[] expect) throws InterruptedException {
        for (int i = 0; i < TRIES && isRun; i++) {
            isResultCallBack = false;
            recvValue = null;
            writer.send(mac, frame);
            long end = System.currentTimeMillis() + waitMs;
            while (isRun && System.currentTimeMillis() < end) {
                if (isResultCallBack) {
                    byte[] r = recvValue;
                    if (startsWith(r, expect)) {
                        return r;
                    }
                    isResultCallBack = false;
                }
                Thread.sleep(5);
            }
        }
        return null;
    }

    void post(int what, Object obj) {
        if (isRun) {
            handler.obtainMessage(what, obj).sendToTarget();
        }
    }

    void fail(String step) {
        post(LOG, "升级失败：" + step + "无应答");
        post(STOP, "fail");
    }

    private static boolean startsWith(byte[] r, byte[] expect) {
        if (r == null || r.length < expect.length) {
            return false;
        }
        for (int i = 0; i < expect.length; i++) {
            if (r[i] != expect[i]) {
                return false;
            }
        }
        return true;
    }
}
