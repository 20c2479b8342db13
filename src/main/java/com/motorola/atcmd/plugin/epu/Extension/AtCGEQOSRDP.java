/*
 * Handles +CGEQOSRDP, which here takes an optional single context id on set and asks the modem for
 * its list of ids on test. Both paths send an OEM string request through PsdOemHandler and return
 * code 100 right away. The listener registered in handlerDepsChanged picks out answers with
 * sequence id 22 for set or 23 for test and formats them with parseResponse or parseCidList before
 * sending them on. Registration state lives in mRegisterStatus, which both cleanUp and
 * handlerDepsChanged read.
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

public class AtCGEQOSRDP extends AtCommandHandler implements AtCommandHandlerExtApi {
    /**
     * Used as the parser key and as the prefix given to both response formatters.
     */
    private static final String mName = "+CGEQOSRDP";
    private static final String TAG = "ATCMD";
    /**
     * Two entries are the prefix plus one optional cid slot. A set with no arguments is padded to
     * prefix plus null.
     */
    private static final int parameterNum = 2;
    /**
     * Guards against registering twice, and tells cleanUp whether a callback must be removed.
     */
    private boolean mRegisterStatus = false;

    private AtCmdCallbackListener mCallListener = new AtCmdCallbackListener() {
        public void onRequestOemStringComplete(int seqId, int result, String[] response) {
            // seqId 22 answers the set request, 23 answers the test request
            if ((PsdOemHandler.cmdIntegerEQOSRDPS != seqId) && (PsdOemHandler.cmdIntegerEQOSRDPT != seqId)) {
                AtCommandLogUtil.logv(TAG, "The response is not related to " + mName);
                return;
            }
            // Unlike the read-only or set-only cases in sibling handlers, both ids here expect
            // data, so a null response fails either one with code 4.
            if ((-1 == result) || (null == response)) {
                modembase.sendAtCommandResult(new AtCommandResult(4));
                AtCommandLogUtil.logv(TAG, "Error in response!");
                return;
            }

            switch (seqId) {
            case PsdOemHandler.cmdIntegerEQOSRDPS:

                try {
                    // The set answer is formatted as six fields under the +CGEQOSRDP prefix. Any
                    // parse error falls to the catch and is reported as code 4.
                    String rsp = PsdOemHandler.parseResponse(mName, 6, response);
                    modembase.sendAtCommandResult(new AtCommandResult(rsp));
                } catch (Exception e) {
                    AtCommandLogUtil.loge(TAG, "Exception in getting CGEQOSRDP set response ");
                    modembase.sendAtCommandResult(new AtCommandResult(4));
                }
                break;
            case PsdOemHandler.cmdIntegerEQOSRDPT:
                try {
                    // The test answer is a list of context ids, so it uses the list formatter
                    // instead of the field formatter.
                    String rsp = PsdOemHandler.parseCidList(mName, response);
                    modembase.sendAtCommandResult(new AtCommandResult(rsp));
                } catch (Exception e) {
                    AtCommandLogUtil.loge(TAG, "Exception in getting CGEQOSRDP test response ");
                    modembase.sendAtCommandResult(new AtCommandResult(4));
                }
                break;
            }
        }
    };

    public AtCGEQOSRDP(ModemBase mb) {
        super(mb);
    }

    @Override
    public void cleanUp() {
        if (true == mRegisterStatus) {
            try {
                // Failure to unregister is only logged, so the base cleanUp below still runs.
                modembase.telephonyAtCmdService.unRegisterCallback(mCallListener.callback);
            } catch (Exception e) {
                AtCommandLogUtil.loge(TAG, "UnregisterCallback failed!");
            }
        }
        super.cleanUp();
    }

    public void handlerDepsChanged() {
        // Registration waits until both services exist, because answers come back only through
        // telephonyAtCmdService.
        if ((null != modembase.networkService) && (null != modembase.telephonyAtCmdService)) {
            if (!mRegisterStatus) {
                modembase.getAtParser().register(mName, this);
                try {
                    modembase.telephonyAtCmdService.registerCallback(0, mCallListener.callback);
                    AtCommandLogUtil.logd(TAG, " RegisterCallback for the telephonyAtCmdService service!");
                } catch (Exception e) {
                    AtCommandLogUtil.loge(TAG, "Failed to Register the callback listener.", e);
                    modembase.getAtParser().unregister(mName);
                }
                // Marked registered even if registerCallback threw, so that call is not repeated
                // until the flag is cleared.
                mRegisterStatus = true;
            }
        } else {
            // This branch clears the parser registration and the flag, and cleanUp removes the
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

        // The prefix sits in slot 0, so the optional cid goes in slot 1.
        cmds.add(PsdOemHandler.cmdStringEQOSRDPS);
        try {
            int i = 0;
            int argCount = args.length;
            while ((i < argCount) && (true == validArgs)) {
                // An empty argument turns into a null slot instead of an error, so an empty cid
                // sends prefix plus null.
                if (0 == args[i].toString().length()) {
                    cmds.add(null);
                    i += 1;
                    continue;
                }
                switch (i) {
                case 0:
                    // A cid passes if either the primary or the secondary check accepts it, and it
                    // is sent as its profile id.
                    int cid = (Integer) args[i];
                    if (!PsdOemHandler.isCidValid(cid) && !PsdOemHandler.isSecCidValid(cid)) {
                        AtCommandLogUtil.loge(TAG, "The cid is not valid: " + cid);
                        validArgs = false;
                        break;
                    }
                    cmds.add(String.valueOf(PsdOemHandler.getProfileId(cid)));
                    break;
                // Any second argument is rejected, which limits a set to at most one cid.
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
            // A cast failure or a null argument ends up here and returns code 4 without sending
            // anything.
            AtCommandLogUtil.loge(TAG, "exception in parseing the args.", e);
            return new AtCommandResult(4);
        }

        while (cmds.size() < parameterNum) {
            cmds.add(null);
        }

        // Code 100 defers the answer to the listener, which will match sequence id 22.
        AtCommandResult result = (true == PsdOemHandler.requestOemCommands(modembase,
                PsdOemHandler.cmdIntegerEQOSRDPS, cmds)) ? new AtCommandResult(100)
                : new AtCommandResult(4);
        return result;
    }

    public AtCommandResult handleSetCommand(Object[] args) {
        AtCommandResult result;
        // A null array fails directly with code 4, whereas an empty array passes through and sends
        // the prefix plus a null cid.
        if (args == null) {
            AtCommandLogUtil.loge(TAG, "no args input..");
            result = new AtCommandResult(4);
        } else {
            result = processSetCommand(args);
        }

        return result;
    }

    public AtCommandResult handleTestCommand() {
        ArrayList<String> cmds = new ArrayList<String>();
        // Unlike the set form, the test form queries the modem, and its reply is matched as
        // sequence id 23.
        cmds.add(PsdOemHandler.cmdStringEQOSRDPT);
        return (true == PsdOemHandler.requestOemCommands(modembase, PsdOemHandler.cmdIntegerEQOSRDPT, cmds)) ? new AtCommandResult(
                100)
                : new AtCommandResult(4);
    }
}
