/*
 * Keeps the +CMEE setting in mCmee, passes each new value on as an internal AT+CMEE command, and
 * publishes it as shared data under KEY_CMEE. The constructor registers with the parser itself and
 * starts from 0 through reset.
 */
package com.motorola.atcmd.plugin.epu.Extension;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.ModemBase;
import com.motorola.atcmd.plugin.epu.psd.PsdAtManager;

public class AtCMEE extends AtCommandHandler {

    /**
     * Accepts no argument or a single digit 0, 1 or 2.
     */
    private static final String ARG_REG_EXPR = "[012]?";
    private static final String TAG = "ATCMD";

    private int mCmee = 0;

    public AtCMEE(ModemBase mb) {
        super(mb);
        mArgRegularExpr = ARG_REG_EXPR;
        modembase.getAtParser().register("+CMEE", this);
        AtCommandLogUtil.logd(TAG, "Construct a new CMEE handler");
        reset(false);
    }

    public AtCommandResult handleReadCommand() {
        AtCommandLogUtil.logd(TAG, "CMEE: " + mCmee);
        return new AtCommandResult("+CMEE: " + mCmee);
    }

    public AtCommandResult handleSetCommand(Object [] args) {
        // A bare set with no argument sets 0.
        if (args.length == 0) {
            mCmee = 0;
        } else {
            mCmee =((Integer)args[0]).intValue();
        }
        // The value is forwarded before it is shared, and the command returns result 0 without
        // waiting for any reply.
        PsdAtManager.sendInternalAtCommand(PsdAtManager.CMEE, "AT+CMEE=" + mCmee);

        updateShareData();
        return new AtCommandResult(0);
    }

    public AtCommandResult handleTestCommand() {
        return new AtCommandResult("+CMEE: (0-2)");
    }

    /**
     * nvm_too is not used; the value goes back to 0 and is published again.
     */
    public void reset(boolean nvm_too) {
        mCmee = 0;
        updateShareData();
    }

    private void updateShareData() {
        modembase.setShareData(ModemBase.ShareDataKey.KEY_CMEE, mCmee);
    }
}
