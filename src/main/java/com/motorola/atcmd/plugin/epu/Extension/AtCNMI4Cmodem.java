/*
 * Forwards an AT+CNMI setting to the CModem through PsdAtManager and later reports the outcome to
 * the modem as an OK or ERROR URC. One shared instance holds the requested values.
 * handleSetCommand copies them in and raises a pending flag, or answers 4 when the CModem's tty
 * cannot be opened. A later resultOk or resultERROR clears that flag, and on OK first stores the
 * values through AtSmsUtil. Both result calls do nothing unless a set is pending and getDefault
 * was given a modem.
 */
package com.motorola.atcmd.plugin.epu.Extension;

import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.AtSmsUtil;
import com.motorola.atcmd.base.ModemBase;
import com.motorola.atcmd.plugin.epu.psd.PsdAtManager;

class AtCNMI4Cmodem {
    private static final String CMDNAME = "+CNMI";
    private static final String TAG = "ATCMD";
    private AtSmsUtil mSmsUtilApi = null;
    private AtSmsUtil.CNMI mCNMIConfig = null;
    private static AtCNMI4Cmodem sInstance = null;
    private static ModemBase sCurrentModem = null;
    private boolean mCModemSetActionUnfinished = false;

    AtCNMI4Cmodem() {
        mCModemSetActionUnfinished = false;
        this.mSmsUtilApi = AtSmsUtil.getInstance();
        this.mCNMIConfig = this.mSmsUtilApi.getCNMIconfig();
    }

    public static AtCNMI4Cmodem getDefault(ModemBase Modem) {
        if (sInstance == null) {
            sInstance = new AtCNMI4Cmodem();
        }
        // A call with a different modem replaces the stored one, so result codes go to the modem
        // that asked last.
        if (sCurrentModem == null || !sCurrentModem.equals(Modem)) {
            sCurrentModem = Modem;
        }
        return sInstance;
    }

    public static AtCNMI4Cmodem getDefault() {
        if (sInstance == null) {
            sInstance = new AtCNMI4Cmodem();
        }
        return sInstance;
    }

    public boolean IsUnFinished() {
        return this.mCModemSetActionUnfinished;
    }

    public AtCommandResult handleSetCommand(AtSmsUtil.CNMI cmd) {
        String CommandLine = "AT+CNMI=" + cmd.mode + "," +
                cmd.mt + "," +
                cmd.bm + "," +
                cmd.ds + "," +
                cmd.bfr;
        AtCommandLogUtil.logv(TAG, "CommandLine is " + CommandLine);

        // The held config changes before the CModem answers; only resultOk passes it on to
        // updateCNMIconfig.
        this.mCNMIConfig.mode = cmd.mode;
        this.mCNMIConfig.mt = cmd.mt;
        this.mCNMIConfig.bm = cmd.bm;
        this.mCNMIConfig.ds = cmd.ds;
        this.mCNMIConfig.bfr = cmd.bfr;

        mCModemSetActionUnfinished = true;
        AtCommandLogUtil.logv(TAG, "sendAtCommandToCModem AT+CNMI");
        // When the CModem's tty cannot be opened nothing is sent and nothing is pending.
        if (!PsdAtManager.sendInternalAtCommand(PsdAtManager.CNMI, CommandLine)) {
            mCModemSetActionUnfinished = false;
            return new AtCommandResult(4);
        }
        // This is the same code PsdAtManager.sendAtCommand returns after sending; the final OK or
        // ERROR arrives later as a URC.
        return new AtCommandResult(100);
    }

    public void resultOk() {
        if (mCNMIConfig == null || sCurrentModem == null || !mCModemSetActionUnfinished)
            return;
        mCModemSetActionUnfinished = false;
        this.mSmsUtilApi.updateCNMIconfig(this.mCNMIConfig);
        sCurrentModem.sendURC("\r\n" + "OK" + "\r\n");
    }

    public void resultERROR() {
        if (sCurrentModem == null || !mCModemSetActionUnfinished)
            return;
        mCModemSetActionUnfinished = false;
        sCurrentModem.sendURC("\r\n" + "ERROR" + "\r\n");
    }
}
