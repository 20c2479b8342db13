/*
 * Stand-in for the AT command framework's plug-in interface, written by hand (no aidl tool here).
 * A plug-in service hands a Stub out of onBind, and the framework asks it through
 * getCommandHandlerMap for the map of AT command names to handler class names. A client in the
 * same process gets the service's own Stub back from asInterface and calls it directly.
 */
package com.motorola.atcmd.pluginMgr;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.Map;

public interface IAtPlugin extends IInterface {

    Map getCommandHandlerMap() throws RemoteException;

    abstract class Stub extends Binder implements IAtPlugin {
        private static final String DESCRIPTOR = "com.motorola.atcmd.pluginMgr.IAtPlugin";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IAtPlugin asInterface(IBinder obj) {
            return (obj == null) ? null : (IAtPlugin) obj.queryLocalInterface(DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
