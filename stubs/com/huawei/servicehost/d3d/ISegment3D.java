// Stand-in for Huawei's image-process service: a named 3D segment of a 3D image: its attribute,
// obj, mtl and textures in order.
package com.huawei.servicehost.d3d;

import android.os.IBinder;
import android.os.RemoteException;

public interface ISegment3D {
    void setName(String name) throws RemoteException;

    String getName() throws RemoteException;

    void setAttribute(int attribute) throws RemoteException;

    void setObjFile(IObjFile obj) throws RemoteException;

    IObjFile getObjFile() throws RemoteException;

    void setMtlFile(IMtlFile mtl) throws RemoteException;

    IMtlFile getMtlFile() throws RemoteException;

    void addTextureJpeg(ITextureJpeg texture) throws RemoteException;

    int getTextureJpegCount() throws RemoteException;

    ITextureJpeg getTextureJpeg(int index) throws RemoteException;

    void release() throws RemoteException;

    final class Stub {
        public static ISegment3D asInterface(IBinder obj) {
            return obj instanceof ISegment3D ? (ISegment3D) obj : null;
        }
    }
}
