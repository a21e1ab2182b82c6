// Stand-in for Huawei's image-process service: the shape of a shared buffer (format 33 is raw bytes,
// one a pixel).
package com.huawei.servicehost;

public class ImageDescriptor {
    int format;
    int width;
    int height;

    public void setFormat(int format) {
        this.format = format;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
