// Stand-in for Huawei's image-process service: hands out the buffers that the service shares with
// the app, here plain memory of width x height bytes.
package com.huawei.servicehost;

public class BufferShareManager {
    private static final BufferShareManager INSTANCE = new BufferShareManager();

    public static BufferShareManager get() {
        return INSTANCE;
    }

    public ImageWrap createImageWrap(ImageDescriptor desc) {
        return new ImageWrap(new byte[desc.width * desc.height]);
    }
}
