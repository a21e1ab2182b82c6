// Stand-in for Huawei's image-process service: a .jpg texture of a 3D segment, a name and its
// content.
package com.huawei.servicehost.d3d;

import android.os.IBinder;
import android.os.RemoteException;

import com.huawei.servicehost.ImageWrap;

public interface ITextureJpeg {
    void setName(String name) throws RemoteException;

    String getName() throws RemoteException;

    void setContent(ImageWrap content) throws RemoteException;

    ImageWrap getContent() throws RemoteException;

    void release() throws RemoteException;

    final class Stub {
        public static ITextureJpeg asInterface(IBinder obj) {
            return obj instanceof ITextureJpeg ? (ITextureJpeg) obj : null;
        }
    }
}
