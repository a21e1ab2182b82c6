// Stand-in for Huawei's image-process service: an .obj file of a 3D segment, a name and its
// content.
package com.huawei.servicehost.d3d;

import android.os.IBinder;
import android.os.RemoteException;

import com.huawei.servicehost.ImageWrap;

public interface IObjFile {
    void setName(String name) throws RemoteException;

    String getName() throws RemoteException;

    void setContent(ImageWrap content) throws RemoteException;

    ImageWrap getContent() throws RemoteException;

    void release() throws RemoteException;

    final class Stub {
        public static IObjFile asInterface(IBinder obj) {
            return obj instanceof IObjFile ? (IObjFile) obj : null;
        }
    }
}
