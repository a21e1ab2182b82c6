// Stand-in for Huawei's image-process service: the phone's hair morph, which fits a hair model to a
// head.
package com.huawei.servicehost.d3d;

import android.os.IBinder;
import android.os.RemoteException;

import com.huawei.servicehost.ImageWrap;

public interface IHairMorphProcess {
    boolean process(ImageWrap hairIn, ImageWrap headIn, ImageWrap deltaIn, ImageWrap headScaleIn,
            ImageWrap hairOut) throws RemoteException;

    void release() throws RemoteException;

    final class Stub {
        public static IHairMorphProcess asInterface(IBinder obj) {
            return obj instanceof IHairMorphProcess ? (IHairMorphProcess) obj : null;
        }
    }
}
