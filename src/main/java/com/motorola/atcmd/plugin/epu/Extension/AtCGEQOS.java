/*
 * Handles the +CGEQOS AT command by turning set and read requests into OEM string requests for the
 * modem, then relaying the modem's asynchronous answers back as AT results. handlerDepsChanged
 * registers the handler with the AT parser and the listener with telephonyAtCmdService once both
 * networkService and telephonyAtCmdService exist, and cleanUp drops the callback. A set call
 * validates up to six positional arguments, packs them behind a command prefix and sends them with
 * sequence id 20, while a read sends only a prefix with id 21. Both return code 100 at once, and
 * the listener sends the final result later, matched by sequence id.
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

/**
 * Holds one listener and one registration flag per instance, so every request it sends is answered
 * through the same mCallListener.
 */
public class AtCGEQOS extends AtCommandHandler implements AtCommandHandlerExtApi {
    /**
     * Serves as both the key registered with the AT parser and the prefix handed to parseResponse
     * when a read answer is formatted.
     */
    private static final String mName = "+CGEQOS";
    private static final String TAG = "ATCMD";
    /**
     * Seven entries are the command prefix plus six value fields. It sets the padding length of a
     * set request, and minus one it gives the field count of 6 passed to parseResponse.
     */
    private static final int parameterNum = 7;
    /**
     * Equals 2 to the power 28. It is the inclusive upper bound for all four bit rate arguments,
     * and it matches the 268435456 shown by handleTestCommand.
     */
    private static final int bps_256M = 268435456;
    /**
     * Set once parser and callback registration have been attempted. It stops handlerDepsChanged
     * from registering twice, and it tells cleanUp whether there is a callback to remove.
     */
    private boolean mRegisterStatus = false;
    /**
     * The callback is registered with group 0 on a service that may also carry other handlers'
     * answers, so the listener must ignore any sequence id that is not its own.
     */
    private AtCmdCallbackListener mCallListener = new AtCmdCallbackListener() {
        public void onRequestOemStringComplete(int seqId, int result, String[] response) {
            // seqId 21 answers the read request, 20 answers the set request
            if ((PsdOemHandler.cmdIntegerCGEQOSG != seqId) && (PsdOemHandler.cmdIntegerCGEQOSS != seqId)) {
                AtCommandLogUtil.logv(TAG, "The response is not related to " + mName);
                return;
            }
            // A set answer may carry a null response and still succeed, but a read answer needs
            // data to format. A result of -1 fails either kind with code 4.
            if ((-1 == result) || ((null == response) && (PsdOemHandler.cmdIntegerCGEQOSG == seqId))) {
                modembase.sendAtCommandResult(new AtCommandResult(4));
                AtCommandLogUtil.logv(TAG, "Error in response!");
                return;
            }

            switch (seqId) {
            case PsdOemHandler.cmdIntegerCGEQOSS:
                // A finished set has nothing to report beyond completion, so code 0 is sent and
                // the response array is ignored.
                modembase.sendAtCommandResult(new AtCommandResult(0));
                break;
            case PsdOemHandler.cmdIntegerCGEQOSG:
                try {
                    // Any failure while formatting the six read fields, including a malformed
                    // array, is caught below and reported as code 4, so the pending AT command
                    // always gets an answer.
                    String rsp = PsdOemHandler.parseResponse(mName, parameterNum - 1, response);
                    modembase.sendAtCommandResult(new AtCommandResult(rsp));                    
                } catch (Exception e) {
                    AtCommandLogUtil.loge(TAG, "Exception in getting CGEQOS get response ");
                    modembase.sendAtCommandResult(new AtCommandResult(4));
                }
                break;
            }
        }
    };

    public AtCGEQOS(ModemBase mb) {
        super(mb);
    }

    @Override
    public void cleanUp() {
        // Only the callback is removed here. The parser registration is undone in
        // handlerDepsChanged when a dependency disappears.
        if (true == mRegisterStatus) {
            try {
                modembase.telephonyAtCmdService.unRegisterCallback(mCallListener.callback);
            } catch (Exception e) {
                AtCommandLogUtil.loge(TAG, "UnregisterCallback failed!");
            }
        }
        super.cleanUp();
    }

    public void handlerDepsChanged() {

        // Both services must be present before the handler goes live, because requests are sent
        // through the modem base and answers arrive through telephonyAtCmdService.
        if ((null != modembase.networkService) && (null != modembase.telephonyAtCmdService)) {
            if (!mRegisterStatus) {
                modembase.getAtParser().register(mName, this);
                try {
                    // The flag below is set even when this call throws, so a failed callback
                    // registration is not retried on the next dependency change.
                    modembase.telephonyAtCmdService.registerCallback(0, mCallListener.callback);
                    AtCommandLogUtil.logd(TAG, " RegisterCallback for the telephonyAtCmdService service!");
                } catch (Exception e) {
                    AtCommandLogUtil.loge(TAG, "Failed to Register the callback listener.", e);
                    modembase.getAtParser().unregister(mName);
                }
                mRegisterStatus = true;
            }
        } else {
            // Losing either service unregisters from the parser, and cleanUp removes the
            // callback.
            if (mRegisterStatus) {
                modembase.getAtParser().unregister(mName);
                AtCommandLogUtil.logd(TAG, "unregistered from the atcmd fw!");
                cleanUp();
                mRegisterStatus = false;
            }
        }
    }

    private AtCommandResult processSetCommand(Object[] args) {
        ArrayList<String> cmds = new ArrayList<String>();
        boolean validArgs = true;

        // The prefix occupies slot 0 of the request, so argument i always lands in slot i + 1.
        cmds.add(PsdOemHandler.cmdStringCGEQOSS);
        try {
            int i = 0;
            int argCount = args.length;
            while ((i < argCount) && (true == validArgs)) {
                // An empty argument becomes a null placeholder so the later fields keep their
                // positions. For example, args {1, "", 500} yield prefix, profile id of 1, null,
                // "500", and then padding.
                if (0 == args[i].toString().length()) {
                    cmds.add(null);
                    i += 1;
                    continue;
                }
                switch (i) {
                case 0:
                    // A non-Integer argument throws ClassCastException here, and a null argument
                    // already throws on toString above. Both reach the catch and return code 4.
                    int cid = (Integer) args[i];
                    // A cid is accepted if either the primary or the secondary check passes, and
                    // it is then replaced by its profile id rather than sent as given.
                    if (!PsdOemHandler.isCidValid(cid) && !PsdOemHandler.isSecCidValid(cid)) {
                        AtCommandLogUtil.loge(TAG, "The cid is not valid: " + cid);
                        validArgs = false;
                        break;
                    }
                    cmds.add(String.valueOf(PsdOemHandler.getProfileId(cid)));
                    break;
                case 1:
                    int qci = (Integer) args[i];
                    // QCI must lie in 0 to 9 inclusive, so 10 or -1 ends the loop with code 4.
                    if ((qci < 0) || (qci > 9)) {
                        AtCommandLogUtil.loge(TAG, "The qci is not valid: " + qci);
                        validArgs = false;
                        break;
                    }
                    cmds.add(String.valueOf(qci));
                    break;
                case 2:
                    int gbr = (Integer) args[i];
                    // Each of the four rates must lie in 1 to 268435456 inclusive, so 0 is
                    // rejected while 268435456 passes.
                    if ((gbr < 1) || (gbr > bps_256M)) {
                        AtCommandLogUtil.loge(TAG, "The <DL_GBR> is not valid: " + gbr);
                        validArgs = false;
                        break;
                    }
                    cmds.add(String.valueOf(gbr));
                    break;
                case 3:
                    gbr = (Integer) args[i];
                    if ((gbr < 1) || (gbr > bps_256M)) {
                        AtCommandLogUtil.loge(TAG, "The <UL_GBR> is not valid: " + gbr);
                        validArgs = false;
                        break;
                    }
                    cmds.add(String.valueOf(gbr));
                    break;
                case 4:
                    gbr = (Integer) args[i];
                    if ((gbr < 1) || (gbr > bps_256M)) {
                        AtCommandLogUtil.loge(TAG, "The <DL_MBR> is not valid: " + gbr);
                        validArgs = false;
                        break;
                    }
                    cmds.add(String.valueOf(gbr));
                    break;
                case 5:
                    gbr = (Integer) args[i];
                    if ((gbr < 1) || (gbr > bps_256M)) {
                        AtCommandLogUtil.loge(TAG, "The <UL_MBR> is not valid: " + gbr);
                        validArgs = false;
                        break;
                    }
                    cmds.add(String.valueOf(gbr));
                    break;
                // A seventh or later argument is always rejected, so a set call can carry at most
                // six values.
                default:
                    validArgs = false;
                    break;
                }
                i += 1;
            }
            if (!validArgs) {
                AtCommandLogUtil.loge(TAG, "There is/are invalid args.");
                return new AtCommandResult(4);
            }
        } catch (Exception e) {
            // Any exception while reading the arguments produces code 4 before anything is sent to
            // the modem.
            AtCommandLogUtil.loge(TAG, "exception in parseing the args.", e);
            return new AtCommandResult(4);
        }

        // Short argument lists are padded with nulls to seven entries. With only a cid given, five
        // nulls are appended after the prefix and profile id.
        while (cmds.size() < parameterNum) {
            cmds.add(null);
        }

        // Code 100 only means the request was handed off. The real outcome arrives later through
        // the listener under sequence id 20.
        AtCommandResult result = (true == PsdOemHandler.requestOemCommands(modembase,
                PsdOemHandler.cmdIntegerCGEQOSS, cmds)) ? new AtCommandResult(100)
                : new AtCommandResult(4);
        return result;
    }

    public AtCommandResult handleReadCommand() {
        ArrayList<String> cmds = new ArrayList<String>();

        // A read carries only the prefix, and its answer comes back under sequence id 21.
        cmds.add(PsdOemHandler.cmdStringCGEQOSG);
        return (true == PsdOemHandler.requestOemCommands(modembase, PsdOemHandler.cmdIntegerCGEQOSG,
                cmds)) ? new AtCommandResult(100) : new AtCommandResult(
                4);
    }

    public AtCommandResult handleSetCommand(Object[] args) {
        AtCommandResult result;
        // A set call with no argument array at all fails at once without contacting the modem.
        if (args == null) {
            AtCommandLogUtil.loge(TAG, "no args input..");
            result = new AtCommandResult(4);
        } else {
            result = processSetCommand(args);
        }

        return result;
    }

    public AtCommandResult handleTestCommand() {
        // The answer is built locally from fixed ranges, so no modem request is made for the test
        // form.
        String r = "+CGEQOS: (1-6),(0-9),(1-268435456),(1-268435456),(1-268435456),(1-268435456)";
        return new AtCommandResult(r);
    }
}
