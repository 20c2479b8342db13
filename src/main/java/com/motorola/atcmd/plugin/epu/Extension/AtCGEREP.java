/*
 * Handles the +CGEREP AT command by sending set and read requests to the modem as OEM string
 * requests and answering later, and turns unsolicited raw OEM messages into +CGEV event lines.
 * handlerDepsChanged registers the command with the parser and the callback listener once
 * networkService and telephonyAtCmdService both exist, and removes the parser registration when
 * either goes away. mRegisterStatus is the shared flag that keeps these steps from repeating and
 * tells cleanUp whether to unregister. Set and read return 100 as soon as the request is sent; the
 * listener pushes the real answer through modembase.sendAtCommandResult.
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

public class AtCGEREP extends AtCommandHandler implements
        AtCommandHandlerExtApi {

    /**
     * Used both to register with the parser and as the prefix passed to
     * PsdOemHandler.parseResponse.
     */
    private final static String mName = "+CGEREP";

    /**
     * Minimum size of the OEM request list, counting the command string at index 0 as well as the
     * parameters.
     */
    final private static int parameterNum = 3;

    final private static String TAG = "ATCMD";

    /**
     * Prefixes of the +CGEV lines built in onUnsolicitedOemRaw; each is followed by
     * comma-separated values and the CRLF padding.
     */
    final private static String CGEV_EPS_DED_ACT = "+CGEV: NW ACT ";

    final private static String CGEV_EPS_DED_DEACT = "+CGEV: NW DEACT ";

    final private static String CGEV_EPS_PDN_DEACT = "+CGEV: NW PDN DEACT ";

    final private static String CGEV_EPS_MODIFY = "+CGEV: NW MODIFY ";

    /**
     * Set to true when handlerDepsChanged registers and cleared when a service disappears; cleanUp
     * reads it.
     */
    private boolean mRegisterStatus = false;

    /**
     * Construction registers nothing; parser and listener registration wait for
     * handlerDepsChanged.
     */
    public AtCGEREP(ModemBase mb) {
        super(mb);
    }

    @Override
    public void cleanUp() {
        // The listener is removed only if it was registered; a failure is logged and super.cleanUp
        // still runs.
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
        // Registration runs once, when both services are present and the flag is clear; the flag
        // is set whether or not registerCallback succeeds.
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
            // Losing either service removes the parser registration, and cleanUp the callback
            // listener.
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
     * Builds the OEM request list: index 0 is the command string, then one entry per argument in
     * order, null for an empty one. Example: args {1, 0} give ["3GSMCGEREPS ", "1", "0"]; args
     * {"", 1} give ["3GSMCGEREPS ", null, "1"].
     */
    private AtCommandResult processSetCommand(Object[] args) {
        ArrayList<String> cmds = new ArrayList<String>();
        boolean validArgs = true;
        // Get the request command.
        cmds.add(PsdOemHandler.cmdStringCGEREPS);
        try {
            // The loop stops at the first invalid argument because its condition rechecks
            // validArgs.
            for (int i = 0, j = args.length; (i < j) && (true == validArgs); i++) {
                // Omit the parameters not set.
                if (args[i].toString().length() == 0) {
                    cmds.add(null);
                    continue;
                }
                switch (i) {
                    case 0:
                        int mode = (Integer) args[i];
                        // Mode must be 0 to 2 and bfr 0 or 1, the same ranges handleTestCommand
                        // reports.
                        if ((mode < 0) || (mode > 2)) {
                            AtCommandLogUtil.loge(TAG, "The mode is not valid: " + mode);
                            validArgs = false;
                        } else {
                            cmds.add(String.valueOf(mode));
                        }
                        break;
                    case 1:
                        int bfr = (Integer) args[i];
                        if ((bfr < 0) || (bfr > 1)) {
                            AtCommandLogUtil.loge(TAG, "The bfr is not valid: " + bfr);
                            validArgs = false;
                        } else {
                            cmds.add(String.valueOf(bfr));
                        }
                        break;
                    // A non-empty argument after the second is ignored and adds no entry.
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

        // Pads with nulls to at least parameterNum entries; args {} yield ["3GSMCGEREPS ", null, null].
        while (cmds.size() < parameterNum) {
            cmds.add(null);
        }

        // Send the command to Oem.
        AtCommandResult result = null;
        // Request 26 is sent, and 100 is returned when sending works; the final answer comes later
        // from onRequestOemStringComplete.
        if (true == PsdOemHandler.requestOemCommands(modembase,
                PsdOemHandler.cmdIntegerCGEREPS, cmds)) {
            result = new AtCommandResult(100);
        } else {
            result = new AtCommandResult(4);
        }
        return result;
    }

    /**
     * Sends the query as request 27 with no parameters; the listener later parses the reply into
     * the response text.
     */
    public AtCommandResult handleReadCommand() {
        ArrayList<String> cmds = new ArrayList<String>();
        cmds.add(PsdOemHandler.cmdStringCGEREPG);
        if (true == PsdOemHandler.requestOemCommands(modembase,
                PsdOemHandler.cmdIntegerCGEREPG, cmds)) {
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

    /**
     * Answered locally without contacting the modem.
     */
    public AtCommandResult handleTestCommand() {
        return new AtCommandResult("+CGEREP: (0-2),(0-1)");
    }

    // Receives the OEM responses (26: set, 27: get) and the unsolicited CGEV events.
    private AtCmdCallbackListener mCallListener = new AtCmdCallbackListener() {
        public void onRequestOemStringComplete(int seqId, int result,
                java.lang.String[] response) {
            // Completions for other sequence ids are ignored, so this listener answers only its
            // own requests.
            if ((PsdOemHandler.cmdIntegerCGEREPG != seqId)
                    && (PsdOemHandler.cmdIntegerCGEREPS != seqId)) {
                AtCommandLogUtil.logv(TAG, "The response is not related to +CGEREP");
                return;
            }
            // Result -1 fails either request; a null response fails only the read, because the set
            // reply carries no data.
            if (-1 == result || (response == null && PsdOemHandler.cmdIntegerCGEREPG == seqId)) {
                modembase.sendAtCommandResult(new AtCommandResult(4));
                AtCommandLogUtil.logv(TAG, "Error in response!");
                return;
            }
            String rsp;
            switch (seqId) {
                case PsdOemHandler.cmdIntegerCGEREPS:
                    // A successful set is reported as result 0 with no text.
                    modembase.sendAtCommandResult(new AtCommandResult(
                            0));
                    break;
                case PsdOemHandler.cmdIntegerCGEREPG:
                    try {
                        // parseResponse formats the reply for mName with 2 values; any exception
                        // is reported as result 4.
                        rsp = PsdOemHandler.parseResponse(mName, 2, response);
                        modembase.sendAtCommandResult(new AtCommandResult(rsp));
                    } catch (Exception e) {
                        AtCommandLogUtil.loge(TAG, "Exception in getting CGEREP response ");
                        modembase.sendAtCommandResult(new AtCommandResult(
                                4));
                    }
                    break;
                default:
                    break;
            }
        }

        // Message layout: bytes 0-3 hold the message id and bytes 4-7 the payload length, both
        // little-endian, and the payload starts at byte 8. At least 10 bytes are needed: the
        // header plus two payload bytes.
        public void onUnsolicitedOemRaw(byte[] data) {
            if ((data == null) || (data.length < 10)) {
                AtCommandLogUtil.logd(TAG, "CGEV received message id return ");
                return;
            }
            int msgId = 0;
            int msgLen = 0;
            int cid = 0;
            int p_cid = 0;
            StringBuffer rsp = new StringBuffer();
            String comma = ",";
            String padding = "\r\n\r\n";

            // Little-endian assembly: data[0] is the low byte, so bytes {0x01, 0x02, 0x00, 0x00}
            // give 0x0201 = 513.
            for (int i = 4; i > 0; i--) {
                msgId |= ((data[i - 1] & 0xff) << (8 * (i - 1)));
            }

            for (int i = 8; i > 4; i--) {
                // Same order, offset by four, so data[4] is the low byte of the length.
                msgLen |= ((data[i - 1] & 0xff) << (8 * (i - 5)));
            }

            AtCommandLogUtil.logd(TAG, "CGEV received message id is " + msgId
                    + " msgLen is " + msgLen);

            try {
                // Each message id needs an exact payload length and is dropped silently otherwise;
                // ids not listed here produce no output.
                if (msgId == 33558017) {
                    // PDN deactivation: 2-byte primary cid.
                    if (msgLen != 2)
                        return;
                    // The primary cid is a 2-byte little-endian value at bytes 8-9 and is reported
                    // through PsdOemHandler.getCid.
                    for (int i = 10; i > 8; i--) {
                        p_cid |= ((data[i - 1] & 0xff) << (8 * (i - 9)));
                    }

                    rsp.append(CGEV_EPS_PDN_DEACT).append(PsdOemHandler.getCid(p_cid)).append(padding);

                    modembase.sendAtCommandResult(new AtCommandResult(rsp
                            .toString()));

                } else if (msgId == 50335233) {
                    // Dedicated bearer activation: 1-byte cid, 1-byte event type.
                    if (msgLen != 2)
                        return;

                    cid = data[8];
                    int event_type = data[9];

                    // Example: cid 1 and event type 0 give "+CGEV: NW ACT 1,0" followed by two
                    // CRLF pairs.
                    rsp.append(CGEV_EPS_DED_ACT).append(cid).append(comma);
                    rsp.append(event_type).append(padding);

                    modembase.sendAtCommandResult(new AtCommandResult(rsp
                            .toString()));

                } else if (msgId == 67112449) {
                    // Dedicated bearer deactivation: primary cid, cid, event type.
                    if (msgLen != 5)
                        return;

                    for (int i = 10; i > 8; i--) {
                        p_cid |= ((data[i - 1] & 0xff) << (8 * (i - 9)));
                    }

                    // Bytes 10-11 hold the cid; values 3000 to 3004 are mapped through getCid, and
                    // any other value is reported as it is. The event type follows at byte 12.
                    for (int i = 12; i > 10; i--) {
                        cid |= ((data[i - 1] & 0xff) << (8 * (i - 11)));
                    }

                    if ((cid >= 3000) && (cid <= 3004))
                        cid = PsdOemHandler.getCid(cid);

                    int event_type = data[12];
                    rsp.append(CGEV_EPS_DED_DEACT).append(PsdOemHandler.getCid(p_cid)).append(
                            comma);
                    rsp.append(cid).append(comma);
                    rsp.append(event_type).append(padding);

                    modembase.sendAtCommandResult(new AtCommandResult(rsp
                            .toString()));

                } else if (msgId == 83889665) {
                    // Bearer modification: cid, change reason, event type.
                    if (msgLen != 4)
                        return;

                    // Here the cid is at bytes 8-9, the change reason at byte 10 and the event
                    // type at byte 11.
                    for (int i = 10; i > 8; i--) {
                        cid |= ((data[i - 1] & 0xff) << (8 * (i - 9)));
                    }

                    if ((cid >= 3000) && (cid <= 3004))
                        cid = PsdOemHandler.getCid(cid);

                    int change_reason = data[10];
                    int event_type = data[11];

                    rsp.append(CGEV_EPS_MODIFY).append(cid).append(comma);
                    rsp.append(change_reason).append(comma);
                    rsp.append(event_type).append(padding);

                    modembase.sendAtCommandResult(new AtCommandResult(rsp
                            .toString()));
                }

            } catch (Exception e) {
                // Decoding errors are logged and the event is dropped, so nothing is sent.
                AtCommandLogUtil.loge(TAG, "exception in parseing the args.", e);
                return;
            }
        }
    };
}
