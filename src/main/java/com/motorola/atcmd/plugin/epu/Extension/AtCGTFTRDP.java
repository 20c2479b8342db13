/*
 * Handles +CGTFTRDP by sending a cid in an OEM request and reporting the answer later.
 * handleSetCommand accepts only a cid, which processSetCommand maps to a profile id and places
 * after the tag before sending it as request 18. handleTestCommand sends request 19 carrying only
 * a tag. Both return 100 once the request is handed off, and mCallListener later formats the reply
 * and delivers it through modembase.sendAtCommandResult. handlerDepsChanged must see both services
 * present before the command can be reached from the parser or the callback is registered.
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

public class AtCGTFTRDP extends AtCommandHandler implements AtCommandHandlerExtApi {
    private static final String mName = "+CGTFTRDP";
    private static final String TAG = "ATCMD";
    /**
     * Number of entries in the set request list: the tag plus the cid slot.
     */
    private static final int parameterNum = 2;

    private boolean mRegisterStatus = false;

    public AtCGTFTRDP(ModemBase mb) {
        super(mb);
    }

    /**
     * Only the first argument is allowed; a second one reaches the default case and rejects the
     * command with result 4.
     */
    private AtCommandResult processSetCommand(Object[] args) {
        ArrayList<String> cmds = new ArrayList<String>();
        boolean validArgs = true;
        int i, j, k;
        cmds.add(PsdOemHandler.cmdStringCGTFRDPS);

        try {
            j = 0;
            i = 0;
            k = args.length;
            while (i < k && (true == validArgs)) {
                // An empty cid becomes a null slot, so the request is sent without a cid value.
                if (args[i].toString().length() == 0) {
                    cmds.add(null);
                    ++i;
                    continue;
                } else {
                    switch (i++) {
                        case 0:
                            // A non-Integer cid makes the cast throw, which the outer catch turns
                            // into result 4.
                            j = ((Integer)args[i - 1]).intValue();
                            if (PsdOemHandler.isSecCidValid(j)) {
                                cmds.add(String.valueOf(
                                        PsdOemHandler.getProfileId(j)));
                            } else {
                                AtCommandLogUtil.loge(TAG, "The cid is not valid: " + j);
                                validArgs = false;
                            }
                            break;
                        default:
                            validArgs = false;
                            break;
                    }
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

        // Pads to parameterNum entries. With no arguments the cid slot becomes null; with one
        // argument the list is already full.
        while (cmds.size() < parameterNum) {
            cmds.add(null);
        }

        AtCommandResult result;

        if (true == PsdOemHandler.requestOemCommands(modembase,
                PsdOemHandler.cmdIntegerCGTFRDPS, cmds)) {
            result = new AtCommandResult(100);
        } else {
            result = new AtCommandResult(4);
        }
        return result;
    }

    public AtCommandResult handleSetCommand(Object[] args) {
        AtCommandResult result;
        if (args == null) {
            AtCommandLogUtil.loge(TAG, "no args input..");
            result = new AtCommandResult(4);
        } else {
            result = processSetCommand(args);
        }
        return result;
    }

    /**
     * The test form is answered by the OEM side rather than locally. The list carries only the
     * tag, and the cid list comes back in mCallListener under id 19.
     */
    public AtCommandResult handleTestCommand() {
        ArrayList<String> cmds = new ArrayList<String>();
        cmds.add(PsdOemHandler.cmdStringCGTFRDPT);

        if (true == PsdOemHandler.requestOemCommands(modembase,
                PsdOemHandler.cmdIntegerCGTFRDPT, cmds)) {
            return new AtCommandResult(100);
        } else {
            return new AtCommandResult(4);
        }
    }

    private AtCmdCallbackListener mCallListener = new AtCmdCallbackListener() {
        // Unlike +CGTFT, a null response array fails either request with result 4, and so does
        // errcode -1.
        @Override
        public void onRequestOemStringComplete (int requestId, int errcode,
                String[] response) {

            // 19 is the test request, 18 the set request
            if ((PsdOemHandler.cmdIntegerCGTFRDPT != requestId) &&
                (PsdOemHandler.cmdIntegerCGTFRDPS != requestId)) {
                AtCommandLogUtil.logv(TAG, "The response is not related to " + mName);
            } else if ((-1 == errcode) || (null == response)) {
                modembase.sendAtCommandResult(
                        new AtCommandResult(4));
                AtCommandLogUtil.logv(TAG, "Error in response!");
            } else {
                String cgtftrdp;
                switch (requestId) {
                case PsdOemHandler.cmdIntegerCGTFRDPT:
                    try {
                        // The test reply is turned into a cid list by parseSecCidList. Any
                        // exception becomes result 4, so nothing escapes the callback.
                        cgtftrdp = PsdOemHandler.parseSecCidList(mName, response);
                        modembase.sendAtCommandResult(new AtCommandResult(cgtftrdp));
                    } catch (Exception e) {
                        AtCommandLogUtil.loge(TAG, "Exception in getting CGTFTRDP test response ");
                        modembase.sendAtCommandResult(
                                new AtCommandResult(4));
                    }
                    break;
                case PsdOemHandler.cmdIntegerCGTFRDPS:
                    try {
                        // The set reply is parsed with parameterNum + 10, which is twelve fields.
                        // That text is the final result, so the set form answers with data rather
                        // than a bare result 0.
                        cgtftrdp = PsdOemHandler.parseResponse(mName,
                                (parameterNum + 10), response);
                        modembase.sendAtCommandResult(new AtCommandResult(cgtftrdp));
                    } catch (Exception e) {
                        AtCommandLogUtil.loge(TAG, "Exception in getting CGTFTRDP set response ");
                        modembase.sendAtCommandResult(
                                new AtCommandResult(4));
                    }
                    break;
                default:
                    break;
                }
            }
        }
    };

    @Override
    public void cleanUp() {
        // Unregisters the callback only when handlerDepsChanged recorded a registration, then lets
        // the base class clean up.
        if (true == mRegisterStatus) {
            try {
                modembase.telephonyAtCmdService.unRegisterCallback(mCallListener.callback);
            } catch (Exception e) {
                AtCommandLogUtil.loge(TAG, "UnregisterCallback failed!");
            }
        }
        super.cleanUp();
    }

    @Override
    public void handlerDepsChanged() {
        // Registers once when both services exist. Losing either service removes the parser
        // registration, removes the callback through cleanUp and clears the flag.
        if ((null != modembase.networkService)
                && (null != modembase.telephonyAtCmdService)
                && (false == mRegisterStatus)) {
            modembase.getAtParser().register(mName, this);
            try {
                modembase.telephonyAtCmdService.registerCallback(0, mCallListener.callback);
                AtCommandLogUtil.logd(TAG, " RegisterCallback for the telephonyAtCmdService service!");
            } catch (Exception e) {
                AtCommandLogUtil.loge(TAG, "Failed to Register the callback listener.", e);
                modembase.getAtParser().unregister(mName);
            }
            mRegisterStatus = true;
        } else if (((null == modembase.networkService)
                || (null == modembase.telephonyAtCmdService)) && (true == mRegisterStatus)) {
            modembase.getAtParser().unregister(mName);
            AtCommandLogUtil.logd(TAG, "unregistered from the atcmd fw!");

            cleanUp();
            mRegisterStatus = false;
        }
    }
}
