/*
 * Handles +CGEQREQ by checking up to fifteen positional set arguments, converting the context id
 * into a profile id and sending the fields, padded to sixteen entries, as an OEM request with
 * sequence id 3. A read sends a bare prefix with id 2. Both return code 100 at once, and the
 * listener registered in handlerDepsChanged later delivers the real result: code 0 for a finished
 * set, a formatted line from parseResponse for a read, or code 4 when the request failed. The test
 * command answers locally with a fixed list of accepted ranges.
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

public class AtCGEQREQ extends AtCommandHandler implements AtCommandHandlerExtApi {
    private static final String mName = "+CGEQREQ";
    private static final String TAG = "ATCMD";
    /**
     * Sixteen entries are the prefix plus fifteen value fields. The read answer is therefore
     * parsed as 15 fields.
     */
    private static final int parameterNum = 16;
    /**
     * Read by both handlerDepsChanged and cleanUp to decide whether registration work is needed.
     */
    private boolean mRegisterStatus = false;

    private AtCmdCallbackListener mCallListener = new AtCmdCallbackListener() {
        public void onRequestOemStringComplete(int seqId, int result, String[] response) {
            String rsp;

            // This logs every response the shared callback sees, before the id filter below
            // discards those for other commands.
            AtCommandLogUtil.loge(TAG, "The response is related to " + seqId);
            // seqId 2 answers the read request, 3 answers the set request
            if ((PsdOemHandler.cmdIntegerCGEQREQS != seqId) && (PsdOemHandler.cmdIntegerCGEQREQG != seqId)) {
                AtCommandLogUtil.logv(TAG, "The response is not related to " + mName);
                return;
            }
            // A set answer is accepted even with a null response, while a read answer must carry
            // data. A result of -1 fails both with code 4.
            if ((-1 == result) || ((null == response) && (PsdOemHandler.cmdIntegerCGEQREQG == seqId))) {
                modembase.sendAtCommandResult(new AtCommandResult(4));
                AtCommandLogUtil.logv(TAG, "The response or its content null!");
                return;
            }
            switch (seqId) {
            case PsdOemHandler.cmdIntegerCGEQREQS:
                // Completion of a set is reported as code 0, and the response content is not
                // examined.
                modembase.sendAtCommandResult(new AtCommandResult(0));
                break;
            case PsdOemHandler.cmdIntegerCGEQREQG:
                try {
                    // Fifteen fields are formatted under the +CGEQREQ prefix, and any exception
                    // while doing so becomes code 4.
                    rsp = PsdOemHandler.parseResponse(mName, parameterNum - 1, response);
                    modembase.sendAtCommandResult(new AtCommandResult(rsp));
                } catch (Exception e) {
                    AtCommandLogUtil.loge(TAG, "Exception in getting CGEQREQ response ");
                    modembase.sendAtCommandResult(new AtCommandResult(4));
                }
                break;
            }
        }
    };

    public AtCGEQREQ(ModemBase mb) {
        super(mb);
    }

    @Override
    public void cleanUp() {
        if (true == mRegisterStatus) {
            try {
                // An exception here is only logged, so the base cleanup below always runs.
                modembase.telephonyAtCmdService.unRegisterCallback(mCallListener.callback);
            } catch (Exception e) {
                AtCommandLogUtil.loge(TAG, "UnregisterCallback failed!");
            }
        }
        super.cleanUp();
    }

    public void handlerDepsChanged() {
        // The handler becomes active only while both services are present.
        if ((null != modembase.networkService) && (null != modembase.telephonyAtCmdService)) {
            if (!mRegisterStatus) {
                modembase.getAtParser().register(mName, this);
                try {
                    modembase.telephonyAtCmdService.registerCallback(0, mCallListener.callback);
                    AtCommandLogUtil.logd(TAG, " RegisterCallback for the telephonyAtCmdService service!");
                } catch (Exception e) {
                    AtCommandLogUtil.loge(TAG, "Failed to register the callback listener.", e);
                    modembase.getAtParser().unregister(mName);
                }
                // Set regardless of whether registerCallback threw, so registration is attempted
                // once per loss and return of the services.
                mRegisterStatus = true;
            }
        } else {
            // The parser registration is undone here, and the callback through cleanUp.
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
        // Slot 0 holds the prefix, so argument i is placed in slot i + 1.
        cmds.add(PsdOemHandler.cmdStringCGEQREQS);
        try {
            int i = 0;
            int argCount = args.length;
            while ((i < argCount) && (true == validArgs)) {
                // Empty arguments become nulls so later fields keep their slots. For example, {1,
                // "", 3} gives prefix, profile id of 1, null, "3".
                if (0 == args[i].toString().length()) {
                    cmds.add(null);
                    i += 1;
                    continue;
                }
                switch (i) {
                case 0:
                    int cid = (Integer) args[i];
                    // Unlike +CGEQOS, only the primary cid check is applied here, so a cid
                    // accepted only by the secondary check fails with code 4.
                    if (!PsdOemHandler.isCidValid(cid)) {
                        AtCommandLogUtil.loge(TAG, "The cid is not valid: " + cid);
                        validArgs = false;
                        break;
                    }
                    cmds.add(String.valueOf(PsdOemHandler.getProfileId(cid)));
                    break;
                case 1:
                    int trafficClass = (Integer) args[i];
                    // Comparing powers of two rejects any value above 4. For example, 5 gives 32 >
                    // 16 and is rejected, while 4 gives 16 and passes; a negative value is rejected.
                    if (trafficClass < 0 || Math.pow(2, trafficClass) > Math.pow(2, 4)) {
                        AtCommandLogUtil.loge(TAG, "The trafficClass is not valid: " + trafficClass);
                        validArgs = false;
                        break;
                    }
                    cmds.add(String.valueOf(trafficClass));
                    break;
                case 2:
                    // Slots for indexes 2 to 5 are forwarded as given with no range check, but a
                    // non-Integer value still fails the cast and returns code 4.
                    cmds.add(String.valueOf((Integer) args[i]));
                    break;
                case 3:
                    cmds.add(String.valueOf((Integer) args[i]));
                    break;
                case 4:
                    cmds.add(String.valueOf((Integer) args[i]));
                    break;
                case 5:
                    cmds.add(String.valueOf((Integer) args[i]));
                    break;
                case 6:
                    int deliveryOrder = (Integer) args[i];
                    // Delivery order accepts only 0, 1 or 2.
                    if ((0 != deliveryOrder) && (1 != deliveryOrder) && (2 != deliveryOrder)) {
                        AtCommandLogUtil.loge(TAG, "The deliveryOrder is not valid: " + deliveryOrder);
                        validArgs = false;
                        break;
                    }
                    cmds.add(String.valueOf(deliveryOrder));
                    break;
                case 7:
                    cmds.add(String.valueOf((Integer) args[i]));
                    break;
                case 8:
                    String SDUerrorRatio = (String) args[i];
                    // Quotes are turned into spaces and then trimmed, so "1E4" wrapped in quotes
                    // becomes 1E4. A quote inside the text would remain as an inner space.
                    SDUerrorRatio = SDUerrorRatio.replace("\"", " ");
                    SDUerrorRatio = SDUerrorRatio.trim();
                    cmds.add(SDUerrorRatio);
                    break;
                case 9:
                    // Same quote stripping as the SDU error ratio. The value is otherwise passed
                    // through as text without checking its format.
                    String residualBitErrorRatio = (String) args[i];
                    residualBitErrorRatio = residualBitErrorRatio.replace("\"", " ");
                    residualBitErrorRatio = residualBitErrorRatio.trim();
                    cmds.add(residualBitErrorRatio);
                    break;
                case 10:
                    int deliveryofErroneousSDUs = (Integer) args[i];
                    // Accepts values 0 to 3, since 4 gives 16 > 8 and is rejected.
                    if (deliveryofErroneousSDUs < 0 || Math.pow(2, deliveryofErroneousSDUs) > Math.pow(2, 3)) {
                        AtCommandLogUtil.loge(TAG, "The deliveryofErroneousSDUs is not valid: "
                                + deliveryofErroneousSDUs);
                        validArgs = false;
                        break;
                    }
                    cmds.add(String.valueOf(deliveryofErroneousSDUs));
                    break;
                case 11:
                    // Indexes 11 and 12 are forwarded as integers without a range check.
                    cmds.add(String.valueOf((Integer) args[i]));
                    break;
                case 12:
                    cmds.add(String.valueOf((Integer) args[i]));
                    break;
                case 13:
                    int sourceStatisticsDescription = (Integer) args[i];
                    // Only 0 or 1 is accepted for this flag.
                    if ((0 != sourceStatisticsDescription) && (1 != sourceStatisticsDescription)) {
                        AtCommandLogUtil.loge(TAG, "The sourceStatisticsDescription is not valid: "
                                + sourceStatisticsDescription);
                        validArgs = false;
                        break;
                    }
                    cmds.add(String.valueOf(sourceStatisticsDescription));
                    break;
                case 14:
                    int signallingIndication = (Integer) args[i];
                    // Same 0-or-1 rule as the previous argument.
                    if ((0 != signallingIndication) && (1 != signallingIndication)) {
                        AtCommandLogUtil.loge(TAG, "The signallingIndication is not valid: " + signallingIndication);
                        validArgs = false;
                        break;
                    }
                    cmds.add(String.valueOf(signallingIndication));
                    break;
                }
                // Indexes above 14 match no case, so they add no entry and raise no error.
                i += 1;
            }
            if (!validArgs) {
                AtCommandLogUtil.loge(TAG, "There is/are invalid args.");
                return new AtCommandResult(4);
            }
        } catch (Exception e) {
            // A ClassCastException from any cast, or a null argument, lands here and returns code
            // 4 before any request is made.
            AtCommandLogUtil.loge(TAG, "exception in parseing the args.", e);
            return new AtCommandResult(4);
        }
        // Short lists are padded with nulls to sixteen entries. A set with only a cid gets
        // fourteen nulls after the profile id.
        while (cmds.size() < parameterNum) {
            cmds.add(null);
        }
        // Code 100 means only that the request went out. The listener reports the outcome under
        // sequence id 3.
        AtCommandResult result = (true == PsdOemHandler.requestOemCommands(modembase, PsdOemHandler.cmdIntegerCGEQREQS,
                cmds)) ? new AtCommandResult(100) : new AtCommandResult(
                4);
        return result;
    }

    public AtCommandResult handleReadCommand() {
        ArrayList<String> cmds = new ArrayList<String>();

        // A read carries just the prefix, and its reply is matched as sequence id 2.
        cmds.add(PsdOemHandler.cmdStringCGEQREQG);
        return (true == PsdOemHandler.requestOemCommands(modembase, PsdOemHandler.cmdIntegerCGEQREQG, cmds)) ? new AtCommandResult(
                100)
                : new AtCommandResult(4);
    }

    public AtCommandResult handleSetCommand(Object[] args) {
        AtCommandResult result;

        // A null argument array fails with code 4 before any request is built.
        if (args == null) {
            AtCommandLogUtil.loge(TAG, "no args input..");
            result = new AtCommandResult(4);
        } else {
            result = processSetCommand(args);
        }

        return result;
    }

    public AtCommandResult handleTestCommand() {
        // Built locally without querying the modem. The two error ratio lists are sent as quoted
        // strings, matching the quote stripping done on set.
        String r = "+CGEQREQ: \"IP\",(0-4),(0-384),(0-384),(0-64),(0-384),(0-2),(0-1500),"
                + "\"(0E0|1E2|1E3|1E4|1E5|1E6)\",\"(0E0|5E2|1E2|4E3|1E3|1E4|1E5|1E6|6E8)\",(0-3),(0-4000),(0-3),"
                + "(0,1),(0,1)";
        return new AtCommandResult(r);
    }
}
