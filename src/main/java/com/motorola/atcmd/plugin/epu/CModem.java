/*
 * Runs a reader thread and a writer over one AtDevice opened on /dev/modem. run opens the device
 * through openTTY, then loops forever, passing each non-null response from readResponse to
 * PsdAtManager.processResponse. sendCommand writes to the same device from any caller. mTtyOpen is
 * the shared open flag kept by openTTY and closeTTY, and finalize closes the device when the
 * object is collected.
 */
package com.motorola.atcmd.plugin.epu;

import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtDevice;
import com.motorola.atcmd.plugin.epu.psd.PsdAtManager;

public class CModem implements Runnable {
    private static final String TAG = "ATCMD";
    private static final String DEVNAME = "/dev/modem";

    private AtDevice mAtDev = null;
    /**
     * Set true only by a successful open in openTTY and cleared by closeTTY, so it mirrors whether
     * mAtDev was opened through this class.
     */
    public  boolean  mTtyOpen = false;
    private byte []  mResponseBuffer = new byte[64];

    protected void finalize () throws Throwable {
        closeTTY();
    }

    public CModem() {
        mAtDev = new AtDevice(DEVNAME);
        AtCommandLogUtil.logd(TAG, "CModem constructed");
    }
    /********************************************************************
     * Method:  CModem::run
     * Description: Commander main entrance
     * Input:   Nothing
     * Output: Nothing
     * Return:  Nothing
     *********************************************************************/
    public void run () {
        // If the open fails the thread just ends: nothing is read, and it does not retry.
        if (openTTY() == false) {
            return;
        }
        while (true) {
            // A null result covers no data, a read exception and a missing device; the loop then
            // simply reads again.
            String line = readResponse(500);
            if (line != null) {
                PsdAtManager.processResponse(line);
            }
        } // while (true)
    }

    /********************************************************************
     * Method:  CModem::sendCommand
     * Description: Send command to tty
     * Input:   command
     * Output: Nothing
     * Return:  Nothing
     *********************************************************************/
    public void sendCommand(String command) {
         // The write does not check mTtyOpen, so commands go to the device whether or not the
         // reader thread has opened it.
         if (mAtDev != null) {
             mAtDev.writeData(command);
         }
    }

    /********************************************************************
     * Method:  CModem::readResponse
     * Description: blocking read command response from tty
     * Input:   timeout
     * Output: Nothing
     * Return:  String
     *********************************************************************/
    public String readResponse (int timeout_ms)
    {
        if (mAtDev != null) {
            try {
                byte [] rdata = mAtDev.readTtyData();
                if (rdata != null) {
                    // Bytes are decoded with the platform default charset.
                    String s = new String(rdata);
                    AtCommandLogUtil.loge(TAG, "Response: " + s);
                    return s;
                }
            } catch (Exception e) {
                AtCommandLogUtil.loge(TAG, "Read line error ", e);
            }
        }
        return null;
    }

    /********************************************************************
     * Method:  CModem::openTTY
     * Description: Open tty device
     * Input:   Nothing
     * Output: Nothing
     * Return:  boolean
     *********************************************************************/
    public synchronized boolean openTTY () {
        // Opening happens at most once while the flag is set, so a second call returns the cached
        // true; after a failed open the next call tries again.
        if (mTtyOpen == false) {
            if (mAtDev != null) {
                mTtyOpen = mAtDev.open();
            }
        }
        return mTtyOpen;
    }

    /********************************************************************
     * Method:  CModem::closeTTY
     * Description: close tty device
     * Input:   Nothing
     * Output: Nothing
     * Return:  Nothing
     *********************************************************************/
    public void  closeTTY () {
        // Guarding on the flag makes repeated calls, including the one from finalize after an
        // explicit close, do nothing.
        if (mTtyOpen == true) {
            if (mAtDev != null) {
                mAtDev.close();
                mTtyOpen = false;
            }
        }
    }
}
