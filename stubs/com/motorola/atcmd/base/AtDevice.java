/*
 * Stand-in for the AT command framework's serial device; no kernel tty is behind it. open
 * succeeds when the path exists. The device at /dev/modem is the CModem, the second modem,
 * played here in-process: it logs each command line written to it and answers it in one read
 * with sModemAnswer (CR LF OK CR LF unless a test sets another); modemSends queues what the
 * CModem sends on its own, such as a +CBM broadcast. The other devices are DTE ports: they keep
 * the type the framework gave them and take resets.
 */
package com.motorola.atcmd.base;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AtDevice {
    private static final String TAG = "ATCMD";
    private static final String CMODEM = "/dev/modem";
    private static final BlockingQueue<byte[]> sFromCModem = new LinkedBlockingQueue<byte[]>();

    public static volatile String sModemAnswer = "\r\nOK\r\n";

    private final String mPath;
    private final int mDeviceType;

    public AtDevice(String path) {
        this(path, 1);
    }

    /** deviceType: 1 for USB, anything else for Bluetooth. */
    public AtDevice(String path, int deviceType) {
        mPath = path;
        mDeviceType = deviceType;
    }

    public static void modemSends(String data) {
        sFromCModem.add(data.getBytes());
    }

    public boolean open() {
        return new File(mPath).exists();
    }

    public void close() {
    }

    public void writeData(String data) {
        if (CMODEM.equals(mPath)) {
            AtCommandLogUtil.logd(TAG, "CModem stand-in received " + data.trim());
            modemSends(sModemAnswer);
        }
    }

    /** Waits up to half a second for what the device sent; null when nothing came. */
    public byte[] readTtyData() throws InterruptedException {
        return CMODEM.equals(mPath) ? sFromCModem.poll(500, TimeUnit.MILLISECONDS) : null;
    }

    public int getDeviceType() {
        return mDeviceType;
    }

    public void reset() throws AtDeviceException {
        AtCommandLogUtil.logd(TAG, mPath + " reset");
    }
}
