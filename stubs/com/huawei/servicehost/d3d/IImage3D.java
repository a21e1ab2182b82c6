// Stand-in for Huawei's image-process service: a 3D image file: sex, file source, front image, and
// one 3D segment and one data segment an attribute; save writes it to one file and read loads it
// back.
package com.huawei.servicehost.d3d;

import android.os.IBinder;
import android.os.RemoteException;

import com.huawei.servicehost.ImageWrap;

public interface IImage3D {
    void setSex(int sex) throws RemoteException;

    int getSex() throws RemoteException;

    void setFileSource(int fileSource) throws RemoteException;

    int getFileSource() throws RemoteException;

    void setFrontImage(ImageWrap image) throws RemoteException;

    ImageWrap getFrontImage() throws RemoteException;

    void addSegment3D(ISegment3D segment) throws RemoteException;

    void removeSegment3D(int attribute) throws RemoteException;

    ISegment3D getSegment3D(int attribute) throws RemoteException;

    void addSegmentData(ISegmentData data) throws RemoteException;

    void removeSegmentData(int attribute) throws RemoteException;

    ISegmentData getSegmentData(int attribute) throws RemoteException;

    void save(String path) throws RemoteException;

    void read(String path) throws RemoteException;

    void release() throws RemoteException;

    final class Stub {
        public static IImage3D asInterface(IBinder obj) {
            return obj instanceof IImage3D ? (IImage3D) obj : null;
        }
    }
}
