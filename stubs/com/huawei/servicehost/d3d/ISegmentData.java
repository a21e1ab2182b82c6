// Stand-in for Huawei's image-process service: a named data segment of a 3D image, with its
// attribute and files.
package com.huawei.servicehost.d3d;

import android.os.IBinder;
import android.os.RemoteException;

import com.huawei.servicehost.ImageWrap;

public interface ISegmentData {
    void setName(String name) throws RemoteException;

    String getName() throws RemoteException;

    void setAttribute(int attribute) throws RemoteException;

    void addFile(ImageWrap file) throws RemoteException;

    ImageWrap getFile(int index) throws RemoteException;

    void release() throws RemoteException;

    final class Stub {
        public static ISegmentData asInterface(IBinder obj) {
            return obj instanceof ISegmentData ? (ISegmentData) obj : null;
        }
    }
}
