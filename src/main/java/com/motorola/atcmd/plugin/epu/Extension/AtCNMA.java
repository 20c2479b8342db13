/*
 * Handles +CNMA, the new-message acknowledgement of 3GPP 27.005. The new messages come from the
 * CModem (AtCNMI routes them there), so the acknowledgement is passed to it as a plain AT string
 * through PsdAtManager.sendAtCommand, as AtCGQMIN passes its command on. The test command is
 * answered from a fixed string. The constructor registers the command with the parser.
 */
package com.motorola.atcmd.plugin.epu.Extension;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.ModemBase;
import com.motorola.atcmd.plugin.epu.psd.PsdAtManager;

public class AtCNMA extends AtCommandHandler {

    private final static String mName = "+CNMA";

    public AtCNMA(ModemBase mb) {
        super(mb);
        modembase.getAtParser().register(mName, this);
    }

    public AtCommandResult handleActionCommand() {
        return PsdAtManager.sendAtCommand(modembase, "AT+CNMA");
    }

    /**
     * Rebuilds the arguments as AtCGQMIN does: Integer values are written and an empty argument
     * leaves its slot blank; anything else returns result 4.
     */
    public AtCommandResult handleSetCommand(Object[] args) {
        return AtCGQMIN.forwardSetCommand(modembase, "AT+CNMA=", args);
    }

    public AtCommandResult handleTestCommand() {
        return new AtCommandResult("+CNMA: (0-2)");
    }
}
