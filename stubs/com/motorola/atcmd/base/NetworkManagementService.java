/*
 * Stand-in for netd's network management service as the AT command framework hands it on, with
 * the dial-up calls of its platform (listTtys, attachPppd, enableNatBySubnet, configQueueLen).
 * No interface, route or firewall rule is touched: pppd on a served tty brings up an interface
 * ppp<n> that registered observers hear of, and the NAT rules are kept and each change is logged.
 */
package com.motorola.atcmd.base;

import android.net.INetworkManagementEventObserver;
import android.net.LinkAddress;
import android.os.RemoteException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class NetworkManagementService {
    private static final String TAG = "ATCMD";

    private final String[] mTtys;
    /** tty to the interface of the pppd attached to it */
    private final Map<String, String> mPppd = new HashMap<String, String>();
    private final Set<String> mNatRules = new HashSet<String>();
    private final List<INetworkManagementEventObserver> mObservers =
            new CopyOnWriteArrayList<INetworkManagementEventObserver>();

    /** ttys: the names, without /dev/, of the ttys pppd may run on. */
    public NetworkManagementService(String... ttys) {
        mTtys = ttys;
    }

    public String[] listTtys() throws RemoteException {
        return mTtys.clone();
    }

    public void registerObserver(INetworkManagementEventObserver observer) throws RemoteException {
        mObservers.add(observer);
    }

    public void unregisterObserver(INetworkManagementEventObserver observer) throws RemoteException {
        mObservers.remove(observer);
    }

    public void attachPppd(String tty, String localAddr, String remoteAddr, String dns1, String dns2)
            throws RemoteException {
        String iface;
        synchronized (this) {
            if (!Arrays.asList(mTtys).contains(tty) || mPppd.containsKey(tty)) {
                throw new IllegalStateException("tty " + tty + " is unknown or busy");
            }
            int n = 0;
            while (mPppd.containsValue("ppp" + n)) {
                n++;
            }
            iface = "ppp" + n;
            mPppd.put(tty, iface);
        }
        log("pppd on " + tty + " " + localAddr + ":" + remoteAddr + " dns " + dns1 + " " + dns2
                + ", " + iface + " up");
        for (INetworkManagementEventObserver observer : mObservers) {
            observer.interfaceAdded(iface);
        }
    }

    public void detachPppd(String tty) throws RemoteException {
        String iface;
        synchronized (this) {
            iface = mPppd.remove(tty);
        }
        if (iface == null) {
            throw new IllegalStateException("no pppd on " + tty);
        }
        log("pppd on " + tty + " stopped, " + iface + " down");
        for (INetworkManagementEventObserver observer : mObservers) {
            observer.interfaceRemoved(iface);
        }
    }

    public void setIpForwardingEnabled(boolean enable) throws RemoteException {
        log("IP forwarding " + (enable ? "on" : "off"));
    }

    public void enableNat(String internalIface, String externalIface) throws RemoteException {
        changeNat(true, internalIface + " -> " + externalIface);
    }

    public void disableNat(String internalIface, String externalIface) throws RemoteException {
        changeNat(false, internalIface + " -> " + externalIface);
    }

    public void enableNatBySubnet(String internalIface, String externalIface, LinkAddress[] subnets)
            throws RemoteException {
        changeNat(true, internalIface + " " + Arrays.toString(subnets) + " -> " + externalIface);
    }

    public void disableNatBySubnet(String internalIface, String externalIface, LinkAddress[] subnets)
            throws RemoteException {
        changeNat(false, internalIface + " " + Arrays.toString(subnets) + " -> " + externalIface);
    }

    public void configQueueLen(String iface) throws RemoteException {
        log("queue length of " + iface + " configured");
    }

    /** Adding a rule that is there, or removing one that is not, fails as netd does. */
    private synchronized void changeNat(boolean add, String rule) {
        if (add ? !mNatRules.add(rule) : !mNatRules.remove(rule)) {
            throw new IllegalStateException("NAT " + rule + (add ? " exists" : " does not exist"));
        }
        log("NAT " + rule + (add ? " added" : " removed"));
    }

    private static void log(String msg) {
        AtCommandLogUtil.logd(TAG, "netd stand-in: " + msg);
    }
}
