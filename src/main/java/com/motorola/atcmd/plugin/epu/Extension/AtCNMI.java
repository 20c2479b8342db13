/*
 * Handles +CNMI, the new-message indications of 3GPP 27.005, for the CModem that receives the
 * messages. A set starts from the current AtSmsUtil settings, so an omitted argument keeps its
 * value, and hands the new ones to AtCNMI4Cmodem, which sends them to the CModem and answers OK
 * or ERROR when the CModem does: PsdAtManager calls cmodemResultOK or cmodemResultERROR. While
 * one set waits for the CModem another is refused. The constructor registers the command.
 */
package com.motorola.atcmd.plugin.epu.Extension;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.AtSmsUtil;
import com.motorola.atcmd.base.ModemBase;

public class AtCNMI extends AtCommandHandler {
    private static final String TAG = "ATCMD";
    private static final String mName = "+CNMI";

    public AtCNMI(ModemBase mb) {
        super(mb);
        modembase.getAtParser().register(mName, this);
    }

    /**
     * Arguments are mode, mt, bm, ds and bfr in that order; each is an Integer or empty.
     */
    public AtCommandResult handleSetCommand(Object[] args) {
        AtSmsUtil.CNMI cnmi = AtSmsUtil.getInstance().getCNMIconfig();
        for (int i = 0; i < args.length; i++) {
            if (args[i].toString().length() == 0) {
                continue;
            }
            if (!(args[i] instanceof Integer) || i > 4) {
                AtCommandLogUtil.loge(TAG, "The +CNMI argument is not valid: " + args[i]);
                return new AtCommandResult(4);
            }
            int value = ((Integer) args[i]).intValue();
            switch (i) {
                case 0:
                    cnmi.mode = value;
                    break;
                case 1:
                    cnmi.mt = value;
                    break;
                case 2:
                    cnmi.bm = value;
                    break;
                case 3:
                    cnmi.ds = value;
                    break;
                default:
                    cnmi.bfr = value;
                    break;
            }
        }
        AtCNMI4Cmodem cmodem = AtCNMI4Cmodem.getDefault(modembase);
        if (cmodem.IsUnFinished()) {
            AtCommandLogUtil.loge(TAG, "+CNMI is still waiting for the CModem");
            return new AtCommandResult(4);
        }
        return cmodem.handleSetCommand(cnmi);
    }

    public AtCommandResult handleReadCommand() {
        AtSmsUtil.CNMI cnmi = AtSmsUtil.getInstance().getCNMIconfig();
        return new AtCommandResult(mName + ": " + cnmi.mode + "," + cnmi.mt + "," + cnmi.bm + ","
                + cnmi.ds + "," + cnmi.bfr);
    }

    public AtCommandResult handleTestCommand() {
        return new AtCommandResult("+CNMI: (0-3),(0-3),(0-3),(0-2),(0,1)");
    }

    public static void cmodemResultOK() {
        AtCNMI4Cmodem.getDefault().resultOk();
    }

    public static void cmodemResultERROR() {
        AtCNMI4Cmodem.getDefault().resultERROR();
    }
}
