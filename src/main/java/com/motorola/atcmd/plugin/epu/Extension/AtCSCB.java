/*
 * Handles AT+CSCB for the modem it is built with: it checks the arguments locally, passes the
 * command to the CModem via PsdAtManager, and keeps the last accepted setting in AtSmsUtil. The
 * constructor registers the handler with the modem's AT parser. Set commands are rebuilt from the
 * parsed fields, so the CModem always receives all three parameters. Read commands are passed
 * through unchanged, and the test command is answered locally.
 */
package com.motorola.atcmd.plugin.epu.Extension;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.AtErrorCode;
import com.motorola.atcmd.base.AtSmsUtil;
import com.motorola.atcmd.base.ModemBase;
import com.motorola.atcmd.plugin.epu.psd.PsdAtManager;

public class AtCSCB extends AtCommandHandler {
    private static final String CMDNAME = "+CSCB";
    private static final String TAG = "ATCMD";
    private AtSmsUtil mAtSmsUtil = null;

    public AtCSCB(ModemBase mb) {
        super(mb);

        this.modembase.getAtParser().register("+CSCB", this);
        mAtSmsUtil = AtSmsUtil.getInstance();
        AtCommandLogUtil.logd(TAG, "AtCSCB: Construct a new CSCB handler");
    }

    // the parameter of the AT+CSCB setting, check whether the AT+CSCB is useable
    private int parse(Object[] args, AtSmsUtil.CSCB cscb) {
        // Returns -1 when the arguments are usable and 500 otherwise, filling cscb as it goes;
        // with no arguments the caller's defaults stay, mode 0 and empty lists.
        int retVal = -1;
        if (args == null) {
            return 500;
        }

        switch (args.length) {
            case 0:
                retVal = -1;
                break;
            case 1:
                if (args[0].toString().matches("0|1")) {
                    cscb.mode = Integer.parseInt(args[0].toString());
                    retVal = -1;
                } else {
                    retVal = 500;
                }
                break;
            case 2:
                // A list must be quoted digits or digit ranges separated by commas, with no
                // spaces; for example "0-5,50" passes and the quotes are stripped to leave 0-5,50.
                if (args[0].toString().matches("0|1") && args[1].toString().matches("\"(\\d+)((-)(\\d+))?(,(\\d+)((-)(\\d+))?)*\"")) {
                    cscb.mode = Integer.parseInt(args[0].toString());
                    cscb.mids = args[1].toString().substring(1, args[1].toString().length() - 1);

                    retVal = -1;
                } else {
                    retVal = 500;
                }
                break;
            case 3:
                if (args[0].toString().matches("0|1") && args[1].toString().matches("\"(\\d+)((-)(\\d+))?(,(\\d+)((-)(\\d+))?)*\"")
                        && args[2].toString().matches("\"(\\d+)((-)(\\d+))?(,(\\d+)((-)(\\d+))?)*\"")) {

                    cscb.mode = Integer.parseInt(args[0].toString());
                    cscb.mids = args[1].toString().substring(1, args[1].toString().length() - 1);
                    cscb.dcss = args[2].toString().substring(1, args[2].toString().length() - 1);

                    retVal = -1;
                } else {
                    retVal = 500;
                }
                break;
            default:
                retVal = 500;
                break;

        }
        return retVal;
    }

    public AtCommandResult handleSetCommand(Object[] args) {
        AtCommandResult actionResult = null;
        AtSmsUtil.CSCB cscb = new AtSmsUtil.CSCB(0, "", "");

        // Any parse result other than -1 is reported as CMS error 500.
        if (-1 != parse(args, cscb)) {
            actionResult = new AtCommandResult(
                    AtErrorCode.valueOf(AtErrorCode.ErrorType.CMS_ERROR, 500));
        } else {
            // Empty lists are still sent as quoted empty strings, so mode 1 with lists 0-5,50 and
            // none gives AT+CSCB=1,"0-5,50","".
            String CommandLine = "AT+CSCB=" +
                    cscb.mode + ",\"" + cscb.mids + "\",\"" + cscb.dcss + "\"";
            AtCommandLogUtil.logd(TAG, "AtCSCB: CommandLine is " + CommandLine);
            actionResult = PsdAtManager.sendAtCommand(this.modembase, CommandLine);
            // The cached setting is replaced only when the send result carries no error code.
            if (actionResult.getErrorCode() == null) {
                mAtSmsUtil.updateCSCBconfig(cscb);
            }
        }

        return actionResult;
    }

    public AtCommandResult handleReadCommand() {
        AtCommandResult actionResult = null;
        String CommandLine = "AT+CSCB?";
        AtCommandLogUtil.logd(TAG, "AtCSCB: CommandLine is " + CommandLine);
        actionResult = PsdAtManager.sendAtCommand(this.modembase, CommandLine);
        return actionResult;
    }

    public AtCommandResult handleTestCommand() {
        // Answered without asking the CModem, listing the two modes that parse accepts.
        AtCommandResult actionResult = new AtCommandResult(0);
        actionResult.addResponse("+CSCB: (0-1)");
        return actionResult;
    }

}
