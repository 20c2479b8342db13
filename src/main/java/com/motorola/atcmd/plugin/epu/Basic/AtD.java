/*
 * Handles the dial command D. A packet-domain dial of 3GPP 27.007 (a dial string that starts with
 * *99, such as *99# or *99***1#) and the CDMA packet-data dial #777 start a dial-up data session
 * through PsdAtManager; PsdStateTracker sends the outcome itself (ERROR, BUSY, CONNECT, later NO
 * CARRIER), so both return 100. Any other dial string is refused. The constructor registers the
 * command with the parser, and cleanUp ends a running data session.
 */
package com.motorola.atcmd.plugin.epu.Basic;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.ModemBase;
import com.motorola.atcmd.plugin.epu.psd.PsdAtManager;

public class AtD extends AtCommandHandler {
    private static final String TAG = "ATCMD";
    private static final String mName = "D";

    public AtD(ModemBase mb) {
        super(mb);
        modembase.getAtParser().register(mName, this);
    }

    public AtCommandResult handleBasicCommand(String dialString) {
        AtCommandLogUtil.logd(TAG, "Dial " + dialString);
        if (dialString.startsWith("*99")) {
            PsdAtManager.activateGPRSCall(modembase);
        } else if (dialString.equals("#777")) {
            PsdAtManager.activateCDMACall(modembase);
        } else {
            return new AtCommandResult(4);
        }
        return new AtCommandResult(100);
    }

    @Override
    public void cleanUp() {
        PsdAtManager.cleanUp();
        super.cleanUp();
    }
}
