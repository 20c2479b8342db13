/*
 * Stand-in for the telephony AT command callback of the AT command framework's platform. A
 * handler overrides what it listens to and registers `callback` with telephonyAtCmdService; the
 * radio then calls it with the answer to every OEM string request (whoever sent it) and with
 * every unsolicited raw message of the network side. Here the callback is the listener itself.
 */
package com.motorola.android.telephony;

public class AtCmdCallbackListener {
    public final AtCmdCallbackListener callback = this;

    /** error is 0 on success and -1 when the radio could not serve the request. */
    public void onRequestOemStringComplete(int id, int error, String[] response) {
    }

    public void onUnsolicitedOemRaw(byte[] response) {
    }
}
