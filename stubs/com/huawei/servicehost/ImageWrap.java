// Stand-in for Huawei's image-process service: a shared buffer that is filled from a file and
// written back to one whole.
package com.huawei.servicehost;

import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class ImageWrap {
    private static final String TAG = "ImageWrap";
    private byte[] data;

    ImageWrap(byte[] data) {
        this.data = data;
    }

    public ByteBuffer getData() {
        return ByteBuffer.wrap(data);
    }

    public void readDataFromFile(String path) {
        try (FileInputStream in = new FileInputStream(path)) {
            in.readNBytes(data, 0, data.length);
        } catch (IOException e) {
            Log.e(TAG, "can't read " + path + ": " + e);
        }
    }

    public void writeDataToFile(String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(data);
        } catch (IOException e) {
            Log.e(TAG, "can't write " + path + ": " + e);
        }
    }

    public void release() {
        data = null;
    }
}
