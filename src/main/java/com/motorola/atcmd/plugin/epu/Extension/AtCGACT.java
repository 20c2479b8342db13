/*
 * Handles the +CGACT command, which activates or deactivates a packet context by cid, and reports
 * which contexts are up. A set command records the action and cid in processingCmd and
 * processingCid, then sends an OEM request with id 10 through PsdOemHandler. The callback later
 * matches id 10, clears the pending state, updates linkState and PsdOemHandler.mIfNames and sends
 * the final result. Only one set command can be pending at a time. Unsolicited raw modem messages
 * can also mark a context down, and responses with id 11 are passed on to PsdStateTracker.
 */
package com.motorola.atcmd.plugin.epu.Extension;

import android.os.RemoteException;

import com.motorola.android.telephony.AtCmdCallbackListener;
import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandHandlerExtApi;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.AtErrorCode;
import com.motorola.atcmd.base.ModemBase;
import com.motorola.atcmd.plugin.epu.psd.PsdOemHandler;
import com.motorola.atcmd.plugin.epu.psd.PsdStateTracker;

import java.util.ArrayList;

public class AtCGACT extends AtCommandHandler implements AtCommandHandlerExtApi {

    private static final String TAG = "ATCMD";
    private static final String mName = "+CGACT";
    /**
     * True while the command is registered with the parser and the callback with
     * telephonyAtCmdService; handlerDepsChanged uses it to act only when the services change.
     */
    private boolean mDepReady = false;
    private static final int PROCESSING_CMD_NONE = 0;
    private static final int PROCESSING_CMD_ACTIVATE = 1;
    private static final int PROCESSING_CMD_DEACTIVATE = 2;

    /**
     * Pending set command and its cid. Both are reset to zero when the callback answers, when the
     * request cannot be sent, or in cleanUp, and a non-zero processingCmd makes handleSetCommand
     * refuse new requests.
     */
    private int processingCmd = PROCESSING_CMD_NONE;
    private int processingCid = 0;
    //boolean interface connect
    boolean[] linkState = new boolean[PsdOemHandler.mMaxSecCid];

    private AtCmdCallbackListener mCallListener = new AtCmdCallbackListener() {
        public void onRequestOemStringComplete(int id, int error, String[] response) {
            // Id 10 is the request id that handleSetCommand sends. Id 11 is forwarded to
            // PsdStateTracker, with success meaning error equals 0.
            if (PsdOemHandler.cmdIntegerCGACTS != id) {
                AtCommandLogUtil.logv(TAG, "The response is not related to +CGACT");
                if (PsdOemHandler.cmdIntegerCGACT_DUN == id && PsdStateTracker.getInstance() != null) {
                    PsdStateTracker.getInstance().handleCgactResp(0 == error, response);
                }
                return;
            }

            // processingCid holds the cid from the pending set command, and linkState and mIfNames
            // are indexed by cid - 1, so cid 1 maps to slot 0.
            int index = processingCid;
            int cmd = processingCmd;
            // Clearing the pending state lets handleSetCommand accept the next command; it is done
            // before the final result goes out, so a command sent on that result is accepted.
            processingCmd = PROCESSING_CMD_NONE;
            processingCid = 0;
            if (cmd == PROCESSING_CMD_ACTIVATE) {
                // The link is marked up only on error 0, and the final result is 0 on success and
                // 4 otherwise; the interface name is taken from response[1] when it is present.
                linkState[(index - 1)] = 0 == error;
                modembase.sendAtCommandResult(new AtCommandResult(0 == error ? 0 : 4));
                if (linkState[(index - 1)]) {
                    if (response != null && response.length > 1) {
                        PsdOemHandler.mIfNames[(index - 1)] = response[1];
                    } else {
                        AtCommandLogUtil.loge(TAG, "Can't get interface name form response in response");
                    }
                }
            } else if (cmd == PROCESSING_CMD_DEACTIVATE) {
                // A failed deactivation keeps the previous state and a successful one clears it;
                // the interface name is dropped whenever the link ends up down.
                linkState[(index - 1)] = (0 == error) ? false : linkState[(index - 1)];
                modembase.sendAtCommandResult(new AtCommandResult(0 == error ? 0 : 4));
                if (!linkState[(index - 1)]) {
                    PsdOemHandler.mIfNames[(index - 1)] = null;
                }
            } else {
                AtCommandLogUtil.logw(TAG, "no process cgact cmd :" + index);
            }
        }

        public void onUnsolicitedOemRaw(byte[] response) {
            // Fewer than ten bytes cannot hold the message id, length and profile id that are read
            // below.
            if ((response == null) || (response.length < 10)) {
                return;
            }
            int msgId = 0;
            // Bytes 0 to 3 form the message id in little-endian order: byte i-1 is shifted left by
            // 8*(i-1) bits, so byte 0 is the lowest.
            for (int i = 4; i > 0; i--) {
                msgId = msgId | (response[(i - 1)] & 0xFF) << 8 * (i - 1);
            }
            if (msgId != 16780544) {
                AtCommandLogUtil.logv(TAG, "Not my msgId : " + msgId);
                return;
            }
            int msgLen = 0;
            // Bytes 4 to 7 form the length, also little-endian; a length other than 2 is only
            // logged and processing continues.
            for (int i = 8; i > 4; i--) {
                msgLen = msgLen | (response[(i - 1)] & 0xFF) << 8 * (i - 5);
            }
            if (msgLen != 2) {
                AtCommandLogUtil.logv(TAG, "Msg len is not correct : " + msgLen);
            }
            int profileId = 0;
            // Bytes 8 and 9 form the profile id, low byte first; for example bytes 0x05, 0x00 give
            // 5, which getCid then maps to a cid.
            for (int i = 10; i > 8; i--) {
                profileId = profileId | (response[(i - 1)] & 0xFF) << 8 * (i - 9);
            }
            int cid = PsdOemHandler.getCid(profileId);
            if (!PsdOemHandler.isCidValid(cid)) {
                AtCommandLogUtil.loge(TAG, "Invalid cid in UnsolicitedOemRaw :" + cid);
                return;
            }
            AtCommandLogUtil.loge(TAG, "AT+CGACT msgId :" + msgId + " msg len is " + msgLen + " profile id is " + cid);
            // The tracker is told the context for this profile is no longer active, then the local
            // link state and interface name for the cid are cleared.
            String[] stateinfo = { String.valueOf(profileId) };
            if (PsdStateTracker.getInstance() != null) {
                PsdStateTracker.getInstance().handleCgactResp(false, stateinfo);
            }
            linkState[(cid - 1)] = false;
            PsdOemHandler.mIfNames[(cid - 1)] = null;
        }
    };

    public AtCGACT(ModemBase modembase) {
        super(modembase);
        // Arguments must be a 0 or 1, a comma, then a cid made only of the digits 1 to 9.
        mArgRegularExpr = "[01],[1-9]+";
        // The tracker is obtained with modembase here; the callbacks later use the no-argument
        // getInstance() and check it for null.
        PsdStateTracker.getInstance(modembase);
        for (int i = 1; i <= PsdOemHandler.mMaxCid; i++) {
            linkState[(i - 1)] = false;
            PsdOemHandler.mIfNames[(i - 1)] = null;
        }
    }

    /* judge whether the telephony service and network service are ready,
                then register the command to the framework */
    public void handlerDepsChanged() {
        // Registration happens only on the change to both services being present, and teardown
        // only on the change to either one missing, so repeated calls without a change do nothing.
        if ((!mDepReady) && (modembase.telephonyAtCmdService != null) && (modembase.networkService != null)) {
            modembase.getAtParser().register(mName, this);
            AtCommandLogUtil.logd(TAG, mName + " registered into the atcmd fw!");
            try {
                modembase.telephonyAtCmdService.registerCallback(0, mCallListener.callback);
            } catch (RemoteException e) {
                e.printStackTrace();
                modembase.getAtParser().unregister(mName);
            }
            mDepReady = true;
        } else if ((mDepReady) && ((modembase.telephonyAtCmdService == null) || (modembase.networkService == null))) {
            modembase.getAtParser().unregister(mName);
            AtCommandLogUtil.logd(TAG, mName + " unregistered from the atcmd fw!");
            // cleanUp runs while mDepReady is still true, so it unregisters the callback and fails
            // any pending command.
            cleanUp();
            mDepReady = false;
        }
    }

    @Override
    public void cleanUp() {
        if (mDepReady) {
            if (modembase.telephonyAtCmdService != null) {
                try {
                    modembase.telephonyAtCmdService.unRegisterCallback(mCallListener.callback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            // A command still waiting for the callback gets a CME_PHONE_FAILURE result here, since
            // the callback that would have answered it is no longer registered.
            if (processingCmd != PROCESSING_CMD_NONE) {
                processingCmd = PROCESSING_CMD_NONE;
                processingCid = 0;
                modembase.sendAtCommandResult(new AtCommandResult(AtErrorCode.CME_PHONE_FAILURE));
            }
        }
        // The slots of every cid, primary and secondary, are reset here.
        for (int i = 1; i <= PsdOemHandler.mMaxSecCid; i++) {
            linkState[(i - 1)] = false;
            PsdOemHandler.mIfNames[(i - 1)] = null;
        }
        super.cleanUp();
    }

    /* handle AT+CGACT: read command :   "AT+CGACT?" */
    public AtCommandResult handleReadCommand() {
        AtCommandResult result = new AtCommandResult(0);
        // Cids 1 to 3 are listed when an APN is configured or the link is up; for example cid 2 up
        // gives "+CGACT: 2,1", and cid 1 with an APN but down gives "+CGACT: 1,0".
        for (int i = 1; i <= PsdOemHandler.mMaxCid; i++) {
            String apnName = PsdOemHandler.getAPNfromCid(i);
            if ((apnName != null) || (linkState[(i - 1)])) {
                StringBuilder respond = new StringBuilder();
                respond.append("+CGACT").append(": ").append(i + ",");
                respond.append(linkState[(i - 1)] ? 1 : 0);
                result.addResponse(respond.toString());
            }
        }

        // Secondary contexts are only listed while active.
        for (int i = PsdOemHandler.mMaxCid + 1; i <= PsdOemHandler.mMaxSecCid; i++) {
            if (linkState[(i - 1)]) {
                StringBuilder respond = new StringBuilder();
                respond.append("+CGACT").append(": ").append(i + ",");
                respond.append(linkState[(i - 1)] ? 1 : 0);
                result.addResponse(respond.toString());
            }
        }
        return result;
    }

    /* handle AT+CGACT: Test command :   "AT+CGACT=?" */
    public AtCommandResult handleTestCommand() {
        AtCommandResult result = new AtCommandResult("+CGACT: (0,1)");
        return result;
    }

    /* handle AT+CGACT: Write command : "AT+CGACT=<state>,<cid>" */
    public AtCommandResult handleSetCommand(Object[] args) {
        AtCommandResult result;
        // Only one set command may be pending, because the callback answers by reading the single
        // processingCmd and processingCid pair.
        if (processingCmd != PROCESSING_CMD_NONE) {
            AtCommandLogUtil.loge(TAG,
                    "+CGACT can't handle this cmd, because previous cmd is not finished yet!");
            result = new AtCommandResult(AtErrorCode.CME_OPERATION_NOT_ALLOWED);
        } else if (args.length == 1)
            result = new AtCommandResult(AtErrorCode.CME_OPERATION_NOT_SUPPORTED);
        else if (args.length == 2) {
            ArrayList<String> cmds = new ArrayList<String>();
            // Any state other than Integer 1 is treated as deactivate.
            processingCmd = args[0].equals(Integer.valueOf(1)) ? PROCESSING_CMD_ACTIVATE : PROCESSING_CMD_DEACTIVATE;
            processingCid = ((Integer) args[1]).intValue();
            // The OEM request is the command tag, the state as text and the profile id of the cid;
            // a cid is accepted if it is a valid primary or secondary cid.
            cmds.add(PsdOemHandler.cmdStringCGACTS);
            cmds.add(args[0].toString());
            if (PsdOemHandler.isCidValid(processingCid)
                    || PsdOemHandler.isSecCidValid(processingCid)) {
                cmds.add(String.valueOf(PsdOemHandler.getProfileId(processingCid)));
                if (true == PsdOemHandler.requestOemCommands(modembase, PsdOemHandler.cmdIntegerCGACTS, cmds)) {
                    // Result code 100 is returned here, and the final result is sent from the
                    // callback for id 10.
                    result = new AtCommandResult(100);
                }
                else {
                    // The request was not sent, so the pending state is cleared to allow later
                    // commands.
                    processingCmd = PROCESSING_CMD_NONE;
                    processingCid = 0;
                    result = new AtCommandResult(4);
                }
            } else {
                AtCommandLogUtil.loge(TAG, "The cid is not valid: " + processingCid);
                processingCmd = PROCESSING_CMD_NONE;
                processingCid = 0;
                result = new AtCommandResult(4);
            }
        } else {
            result = new AtCommandResult(AtErrorCode.CME_OPERATION_NOT_SUPPORTED);
        }

        return result;
    }
}
