/*
 * Stand-in for the AT command framework's state of one DTE port, the USB or Bluetooth dial-up
 * tty a DTE types on: the services the framework hands its handlers (null until it has them),
 * the parser of the port, its share data and modes, and the text sent back to the DTE. That text
 * is kept in order for whoever plays the DTE (the example prints it, a test reads it).
 */
package com.motorola.atcmd.base;

import android.content.ContentResolver;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.motorola.android.telephony.NetworkService;
import com.motorola.android.telephony.TelephonyAtCmdService;

import java.util.EnumMap;
import java.util.Map;

public class ModemBase {
    private static final String TAG = "ATCMD";

    public enum MODEM_MODE { COMMAND_MODE, DATA_MODE }

    public enum ShareDataKey { KEY_X, KEY_CMEE }

    public Context appcontext;
    public TelephonyManager telephonyManager;
    public ContentResolver contentReslv;
    public NetworkService networkService;
    public TelephonyAtCmdService telephonyAtCmdService;
    public NetworkManagementService networkMgmtService;
    public AtDevice atdev;

    private final String mDeviceName;
    private final AtParser mParser = new AtParser(this);
    private final Map<ShareDataKey, Object> mShareData = new EnumMap<ShareDataKey, Object>(ShareDataKey.class);
    private final StringBuilder mToDte = new StringBuilder();

    /** deviceType: 1 for a USB port, anything else for Bluetooth. */
    public ModemBase(Context context, String deviceName, int deviceType) {
        appcontext = context;
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        contentReslv = context.getContentResolver();
        mDeviceName = deviceName;
        atdev = new AtDevice(deviceName, deviceType);
    }

    public AtParser getAtParser() {
        return mParser;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public void sendAtCommandResult(AtCommandResult result) {
        String text = result.toDteText(!Integer.valueOf(0).equals(getShareData(ShareDataKey.KEY_CMEE, 0)));
        if (text != null) {
            sendURC(text);
        }
    }

    public synchronized void sendURC(String text) {
        AtCommandLogUtil.logd(TAG, mDeviceName + " sends " + text.trim());
        mToDte.append(text);
    }

    /** What was sent to the DTE since the last call. */
    public synchronized String takeDteOutput() {
        String text = mToDte.toString();
        mToDte.setLength(0);
        return text;
    }

    public void setMode(MODEM_MODE mode) {
        AtCommandLogUtil.logd(TAG, mDeviceName + " in " + mode);
    }

    public synchronized void setShareData(ShareDataKey key, Object value) {
        mShareData.put(key, value);
    }

    public synchronized Object getShareData(ShareDataKey key, Object defaultValue) {
        return mShareData.containsKey(key) ? mShareData.get(key) : defaultValue;
    }

    /** Pin 0 is the DCD line. */
    public void setPinState(int pin, boolean on) {
        AtCommandLogUtil.logd(TAG, mDeviceName + " pin " + pin + (on ? " on" : " off"));
    }
}
