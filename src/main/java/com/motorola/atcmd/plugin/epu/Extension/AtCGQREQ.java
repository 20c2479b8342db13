/*
 * Handles +CGQREQ by validating set arguments into OEM string request 1, sending a read as request
 * 0, and answering later from the callback listener when the modem replies. handlerDepsChanged
 * registers the command and the listener once networkService and telephonyAtCmdService are both
 * present, guarded by mRegisterStatus. cleanUp reads the same flag to decide whether the listener
 * must be removed. The test command is answered from a fixed string.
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

public class AtCGQREQ extends AtCommandHandler implements
        AtCommandHandlerExtApi {

    private final static String mName = "+CGQREQ";

    /**
     * Minimum request list size: the command string plus six parameters. The read reply is parsed
     * for parameterNum - 1 values.
     */
    final private static int parameterNum = 7;

    private final static String TAG = "ATCMD";

    /**
     * Set by handlerDepsChanged on registration and cleared when a service disappears.
     */
    private boolean mRegisterStatus = false;

    /**
     * Nothing is registered here; that waits for handlerDepsChanged.
     */
    public AtCGQREQ(ModemBase mb) {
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
        // Registration needs both services and a clear flag; the flag is set whether or not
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
                AtCommandLogUtil.loge(TAG, "Failed to register the callback listener.", e);
                modembase.getAtParser().unregister(mName);
            }
            mRegisterStatus = true;

        } else {
            // The parser registration is undone here, and the listener is removed in cleanUp.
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
     * Index 0 is the command string, and each argument adds its value, or null when it is an empty
     * string. Example, if cid 1 passes isCidValid: {1, 2, "", 3} gives ["3GSMCGQREQS ",
     * getProfileId(1), "2", null, "3"] plus two null pads to reach 7.
     */
    private AtCommandResult processSetCommand(Object[] args) {
        ArrayList<String> cmds = new ArrayList<String>();
        boolean validArgs = true;
        // Get the request command.
        cmds.add(PsdOemHandler.cmdStringCGQREQS);
        try {
            for (int i = 0, j = args.length; (i < j) && (true == validArgs); i++) {
                // Omit the parameters not set.
                if (args[i].toString().length() == 0) {
                    cmds.add(null);
                    continue;
                }
                switch (i) {
                    case 0:
                        // The cid is checked with isCidValid and sent as its profile id, not as
                        // the cid itself.
                        int cid = (Integer) args[i];
                        if (!PsdOemHandler.isCidValid(cid)) {
                            AtCommandLogUtil.loge(TAG, "The cid is not valid: " + cid);
                            validArgs = false;
                        } else {
                            cmds.add(String
                                    .valueOf(PsdOemHandler.getProfileId(cid)));
                        }
                        break;
                    case 1:
                        int precedence = (Integer) args[i];
                        // The test 1 < 2^p <= 2^3 holds only for p from 1 to 3: p = 0 gives 1 < 1,
                        // which is false, and p = 4 gives 16 > 8. Delay, reliability and peak use
                        // the same test with exponents 4, 5 and 9.
                        if ((1 < Math.pow(2, precedence)) && (Math.pow(2, precedence) <= Math.pow(2, 3))) {
                            cmds.add(String.valueOf(precedence));
                        } else {
                            AtCommandLogUtil.loge(TAG, "The precedence is not valid: "
                                            + precedence);
                            validArgs = false;
                        }
                        break;
                    case 2:
                        int delay = (Integer) args[i];
                        if ((1 < Math.pow(2, delay)) && (Math.pow(2, delay) <= Math.pow(2, 4))) {
                            cmds.add(String.valueOf(delay));
                        } else {
                            AtCommandLogUtil.loge(TAG, "The delay is not valid: " + delay);
                            validArgs = false;
                        }
                        break;
                    case 3:
                        int reliability = (Integer) args[i];
                        if ((1 < Math.pow(2, reliability)) && (Math.pow(2, reliability) <= Math.pow(2, 5))) {
                            cmds.add(String.valueOf(reliability));
                        } else {
                            AtCommandLogUtil.loge(TAG, "The reliability is not valid: "
                                            + reliability);
                            validArgs = false;
                        }
                        break;
                    case 4:
                        int peak = (Integer) args[i];
                        if ((1 < Math.pow(2, peak)) && (Math.pow(2, peak) <= Math.pow(2, 9))) {
                            cmds.add(String.valueOf(peak));
                        } else {
                            AtCommandLogUtil.loge(TAG, "The peak is not valid: " + peak);
                            validArgs = false;
                        }
                        break;
                    case 5:
                        int mean = (Integer) args[i];
                        // Mean accepts 1 to 18 or exactly 31, matching the test string.
                        if ((31 == mean) || (1 <= mean && mean <= 18)) {
                            cmds.add(String.valueOf(mean));
                        } else {
                            AtCommandLogUtil.loge(TAG, "The mean is not valid: " + mean);
                            validArgs = false;
                        }
                        break;
                    // A non-empty seventh or later argument adds no entry.
                    default:
                        break;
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

        // Pads with nulls so the OEM request has at least parameterNum entries, command string
        // included.
        while (cmds.size() < parameterNum) {
            cmds.add(null);
        }
        AtCommandResult result = null;
        // Returns 100 once request 1 is sent; the listener later sends 0 on success or 4 on
        // failure.
        if (true == PsdOemHandler.requestOemCommands(modembase,
                PsdOemHandler.cmdIntegerCGQREQS, cmds)) {
            result = new AtCommandResult(100);
        } else {
            result = new AtCommandResult(4);
        }
        return result;
    }

    /**
     * The read takes no parameters; the listener formats the reply to request 0.
     */
    public AtCommandResult handleReadCommand() {
        ArrayList<String> cmds = new ArrayList<String>();
        cmds.add(PsdOemHandler.cmdStringCGQREQG);
        if (true == PsdOemHandler.requestOemCommands(modembase,
                PsdOemHandler.cmdIntegerCGQREQG, cmds)) {
            return new AtCommandResult(100);
        }
        return new AtCommandResult(4);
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

    public AtCommandResult handleTestCommand() {
        return new AtCommandResult(
                "+CGQREQ: \"IP\",(1-3),(1-4),(1-5),(1-9),(1-18,31)");
    }

    // Receives the OEM responses (0: get, 1: set).
    private AtCmdCallbackListener mCallListener = new AtCmdCallbackListener() {
        public void onRequestOemStringComplete(int seqId, int result,
                java.lang.String[] response) {
            // Completions for other sequence ids are ignored, so only replies to requests 0 and 1
            // are answered here.
            if ((PsdOemHandler.cmdIntegerCGQREQG != seqId)
                    && (PsdOemHandler.cmdIntegerCGQREQS != seqId)) {
                AtCommandLogUtil.logv(TAG, "The response is not related to +CGQREQ");
                return;
            }
            // Result -1 fails both requests; a null response fails only the read, because the set
            // reply needs no data.
            if (-1 == result || (response == null && PsdOemHandler.cmdIntegerCGQREQG == seqId)) {
                modembase.sendAtCommandResult(new AtCommandResult(4));
                AtCommandLogUtil.logv(TAG, "Error in response or operation.");
                return;
            }
            String rsp;
            switch (seqId) {
                case PsdOemHandler.cmdIntegerCGQREQS:
                    modembase.sendAtCommandResult(new AtCommandResult(
                            0));
                    break;
                case PsdOemHandler.cmdIntegerCGQREQG:
                    try {
                        // parseResponse builds the +CGQREQ reply text from six values; an
                        // exception yields result 4.
                        rsp = PsdOemHandler.parseResponse(mName, parameterNum - 1, response);
                        modembase.sendAtCommandResult(new AtCommandResult(rsp));
                    } catch (Exception e) {
                        AtCommandLogUtil.loge(TAG, "Exception in getting CGQREQ response ");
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
