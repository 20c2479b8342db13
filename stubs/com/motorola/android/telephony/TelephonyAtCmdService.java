/*
 * Stand-in for the telephony AT command service of the AT command framework's platform: it holds
 * the callbacks that the radio (NetworkService) answers.
 */
package com.motorola.android.telephony;

import android.os.RemoteException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TelephonyAtCmdService {
    private final List<AtCmdCallbackListener> mCallbacks = new CopyOnWriteArrayList<AtCmdCallbackListener>();

    /** type 0: OEM string answers and unsolicited raw messages */
    public void registerCallback(int type, AtCmdCallbackListener callback) throws RemoteException {
        mCallbacks.add(callback);
    }

    public void unRegisterCallback(AtCmdCallbackListener callback) throws RemoteException {
        mCallbacks.remove(callback);
    }

    List<AtCmdCallbackListener> getCallbacks() {
        return mCallbacks;
    }
}
