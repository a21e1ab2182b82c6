// Stand-in for Huawei's image-process service (a service of the phone, not served by any registry):
// each session makes the service's objects in this process, see d3d/D3dObjects.
package com.huawei.servicehost;

import com.huawei.servicehost.d3d.D3dObjects;

public class ImageProcessManager {
    private static final ImageProcessManager INSTANCE = new ImageProcessManager();

    public static ImageProcessManager get() {
        return INSTANCE;
    }

    public IImageProcessSession createIPSession(String type) {
        return D3dObjects::create;
    }
}
