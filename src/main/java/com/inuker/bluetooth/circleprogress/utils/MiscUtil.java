package com.inuker.bluetooth.circleprogress.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MiscUtil {

    /**
     * The SOC as shown on the dial: rounded half up to one decimal, 52.35 gives 52.4.
     */
    public static float getSOCData(float value) {
        return Math.round(value * 10) / 10f;
    }

    /**
     * The whole content of an asset, or null if it cannot be read.
     */
    public static byte[] getFileArrayFromAssetsByFileName(String name, Context context) {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The size of an asset in bytes, 0 if it cannot be read.
     */
    public static int getFileLength(String name, Context context) {
        byte[] data = getFileArrayFromAssetsByFileName(name, context);
        return data == null ? 0 : data.length;
    }

    /**
     * Copies an asset into the app's files directory and returns the copy's path.
     */
    public static String copyAssetGetFilePath(String name, Context context) {
        File file = new File(context.getFilesDir(), name);
        byte[] data = getFileArrayFromAssetsByFileName(name, context);
        if (data != null) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(data);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file.getAbsolutePath();
    }
}
