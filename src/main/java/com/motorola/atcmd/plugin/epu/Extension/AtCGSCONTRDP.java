/*
 * Handles +CGSCONTRDP by sending the set command as OEM request 16 and the test command as request
 * 17; the callback listener answers both from the modem's reply. handlerDepsChanged registers the
 * command with the parser and the listener once networkService and telephonyAtCmdService both
 * exist. mRegisterStatus records that registration so the step runs once and so cleanUp knows to
 * unregister. Both requests return 100 when sent; the listener then sends the formatted text or
 * result 4.
 */
package com.motorola.atcmd.plugin.epu.Extension;

import com.motorola.android.telephony.AtCmdCallbackListener;
import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandHandlerExtApi;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.ModemBase;
import com.motorola.atcmd.plugin.epu.psd.PsdOemHandler;

import java.util.ArrayList;

public class AtCGSCONTRDP extends AtCommandHandler implements
        AtCommandHandlerExtApi {

    private final static String mName = "+CGSCONTRDP";

    private final static String TAG = "ATCMD";

    final private static int parameterNum = 1;

    /**
     * Set when handlerDepsChanged registers and cleared when a service disappears.
     */
    private boolean mRegisterStatus = false;

    /**
     * Construction registers nothing; handlerDepsChanged does that once the services exist.
     */
    public AtCGSCONTRDP(ModemBase mb) {
        super(mb);
    }

    @Override
    public void cleanUp() {
        if (true == mRegisterStatus) {
            try {
                modembase.telephonyAtCmdService.unRegisterCallback(mCallListener.callback);
            } catch (Exception e) {
                AtCommandLogUtil.loge(TAG, "UnregisterCallback failed!");
            }
        }
        super.cleanUp();
    }

    /**
     * This will get called when networkService or telephonyAtCmdService becomes
     * available or goes away.
     */
    public void handlerDepsChanged() {
        // Registers once, when both services are present; mRegisterStatus is set whether or not
        // registerCallback succeeds.
        if ((modembase.networkService != null)
                && (modembase.telephonyAtCmdService != null) && (mRegisterStatus != true)) {
            // Register the AT Command.
            modembase.getAtParser().register(mName, this);
            // Register the callback listener.
            try {
                modembase.telephonyAtCmdService.registerCallback(0,
                        mCallListener.callback);
                AtCommandLogUtil.logd(TAG, " RegisterCallback for the "
                        + "telephonyAtCmdService service!");
            } catch (Exception e) {
                AtCommandLogUtil.loge(TAG, "Failed to Register the callback listener.", e);
                modembase.getAtParser().unregister(mName);
            }
            mRegisterStatus = true;

        } else {
            // Losing a service removes the parser registration, and cleanUp the listener.
            if (((modembase.networkService == null) || (modembase.telephonyAtCmdService == null))
                    && (mRegisterStatus == true)) {
                modembase.getAtParser().unregister(mName);
                AtCommandLogUtil.logd(TAG, "unregistered from the atcmd fw!");
                cleanUp();
                mRegisterStatus = false;
            }
        }
    }

    /**
     * Builds ["3GSMCGSCRDPG", profile id of the cid] for request 16; an empty first argument sends
     * null in place of the profile id.
     */
    private AtCommandResult processSetCommand(Object[] args) {
        ArrayList<String> cmds = new ArrayList<String>();
        boolean validArgs = true;
        // Get the request command.
        cmds.add(PsdOemHandler.cmdStringCGSCRDPS);
        try {
            for (int i = 0, j = args.length; (i < j) && (true == validArgs); i++) {
                // Omit the parameters not set.
                if (args[i].toString().length() == 0) {
                    cmds.add(null);
                    continue;
                }
                // The cid must pass isSecCidValid and is sent as getProfileId(cid); a null or
                // non-Integer argument throws and becomes result 4.
                int cid = (Integer) args[i];
                if (!PsdOemHandler.isSecCidValid(cid)) {
                    AtCommandLogUtil.loge(TAG, "The cid is not valid: " + cid);
                    validArgs = false;
                } else {
                    cmds.add(String.valueOf(PsdOemHandler.getProfileId(cid)));
                }
            }

            if (!validArgs) {
                AtCommandLogUtil.loge(TAG, "There is/are invalid args.");
                return new AtCommandResult(4);
            }
        } catch (Exception e) {
            AtCommandLogUtil.loge(TAG, "exception in parseing the args.", e);
            return new AtCommandResult(4);
        }

        while (cmds.size() < parameterNum) {
            cmds.add(null);
        }
        AtCommandResult result = null;
        // 100 means only that the request was sent; the listener sends the real answer.
        if (true == PsdOemHandler.requestOemCommands(modembase,
                PsdOemHandler.cmdIntegerCGSCRDPS, cmds)) {
            result = new AtCommandResult(100);
        } else {
            result = new AtCommandResult(4);
        }
        return result;
    }

    public AtCommandResult handleSetCommand(Object[] args) {
        AtCommandResult result = null;
        if (args == null) {
            AtCommandLogUtil.loge(TAG, "no args input..");
            result = new AtCommandResult(4);
        } else {
            result = processSetCommand(args);
        }
        return result;
    }

    /**
     * The test command is not answered locally: the list of valid cids comes from the modem
     * through request 17.
     */
    public AtCommandResult handleTestCommand() {
        ArrayList<String> cmds = new ArrayList<String>();
        cmds.add(PsdOemHandler.cmdStringCGSCRDPT);
        if (true == PsdOemHandler.requestOemCommands(modembase,
                PsdOemHandler.cmdIntegerCGSCRDPT, cmds)) {
            return new AtCommandResult(100);
        }
        return new AtCommandResult(4);
    }

    // Receives the OEM responses (16: get, 17: test).
    private AtCmdCallbackListener mCallListener = new AtCmdCallbackListener() {
        public void onRequestOemStringComplete(int seqId, int result,
                java.lang.String[] response) {
            // Completions for other sequence ids are ignored, so only replies to requests 16 and
            // 17 are handled.
            if ((PsdOemHandler.cmdIntegerCGSCRDPS != seqId)
                    && (PsdOemHandler.cmdIntegerCGSCRDPT != seqId)) {
                AtCommandLogUtil.logv(TAG, "The response is not related to +CGSCONTRDP");
                return;
            }
            // Both requests need reply data, so a null response is an error for either.
            if (-1 == result || response == null) {
                modembase.sendAtCommandResult(new AtCommandResult(4));
                AtCommandLogUtil.logv(TAG, "Error in response!");
                return;
            }
            String rsp;
            switch (seqId) {
                case PsdOemHandler.cmdIntegerCGSCRDPS:
                    try {
                        // Request 16 replies are formatted by parseResponse with four values; any
                        // exception becomes result 4.
                        rsp = PsdOemHandler.parseResponse(mName, 4, response);
                        modembase.sendAtCommandResult(new AtCommandResult(rsp));
                    } catch (Exception e) {
                        AtCommandLogUtil.loge(TAG, "Exception in getting CGSCONTRDP response ");
                        modembase.sendAtCommandResult(new AtCommandResult(
                                4));
                    }
                    break;
                case PsdOemHandler.cmdIntegerCGSCRDPT:
                    try {
                        AtCommandLogUtil.loge(TAG, "response length is " + response.length);
                        // Request 17 replies are turned into the cid list by parseSecCidList; an
                        // exception becomes result 4.
                        rsp = PsdOemHandler.parseSecCidList(mName, response);
                        modembase.sendAtCommandResult(new AtCommandResult(rsp));
                    } catch (Exception e) {
                        AtCommandLogUtil.loge(TAG, "Exception in testing CGSCONTRDP response ");
                        modembase.sendAtCommandResult(new AtCommandResult(
                                4));
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
