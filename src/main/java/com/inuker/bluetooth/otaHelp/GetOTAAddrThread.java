package com.inuker.bluetooth.otaHelp;

import android.os.Handler;

/** Tells the pack the image length and posts the start address it answers (what 444). */
public class GetOTAAddrThread extends OTAThread {
    private final int fileLength;

    public GetOTAAddrThread(Handler handler, WriterOperation writer, String mac, int fileLength) {
        super(handler, writer, mac, 500);
        this.fileLength = fileLength;
    }

    @Override
    public void run() {
        try {
            byte[] r = ask(writer.getAddrFrame(fileLength), new byte[]{(byte) 0xA0});
            if (r == null || r.length < 5) {
                fail("获取地址");
                return;
            }
            int addr = ((r[1] & 0xFF) << 24) | ((r[2] & 0xFF) << 16) | ((r[3] & 0xFF) << 8) | (r[4] & 0xFF);
            post(START_ADDR, addr);
        } catch (InterruptedException e) {
            isRun = false;
        }
    }
}
