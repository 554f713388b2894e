package com.inuker.bluetooth.otaHelp;

import android.os.Handler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Sends the image in frames of up to 128 bytes from startAddr, each acknowledged before the next,
 * posting the percentage sent (what 111) and, at the end, the stop message (what 222).
 */
public class SendOTAFileThread extends OTAThread {
    private final File file;
    private final int startAddr;

    public SendOTAFileThread(Handler handler, WriterOperation writer, String mac, File file, int startAddr, int waitMs) {
        super(handler, writer, mac, waitMs);
        this.file = file;
        this.startAddr = startAddr;
    }

    @Override
    public void run() {
        try {
            byte[] data = Files.readAllBytes(file.toPath());
            int percent = -1;
            for (int off = 0; off < data.length && isRun; off += WriterOperation.MAX_DATA) {
                int n = Math.min(WriterOperation.MAX_DATA, data.length - off);
                byte[] frame = writer.getDataFrame(startAddr + off, data, off, n);
                byte[] ack = new byte[6];
                System.arraycopy(frame, 0, ack, 0, 5);
                if (ask(frame, ack) == null) {
                    fail("发送数据");
                    return;
                }
                int p = (off + n) * 100 / data.length;
                if (p != percent) {
                    percent = p;
                    post(PROGRESS, p);
                }
            }
            post(STOP, "ok");
        } catch (IOException e) {
            post(LOG, "升级失败：" + e.getMessage());
            post(STOP, "fail");
        } catch (InterruptedException e) {
            isRun = false;
        }
    }
}
