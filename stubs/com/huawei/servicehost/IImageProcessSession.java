// Stand-in for Huawei's image-process service: a session that makes the service's objects by name.
package com.huawei.servicehost;

import android.os.IBinder;
import android.os.RemoteException;

public interface IImageProcessSession {
    IBinder createIPObject(String name) throws RemoteException;
}
