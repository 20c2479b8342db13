/*
 * Handles the +CGTFT AT command by checking its arguments, turning them into a string list for an
 * OEM request, and reporting the final result later. handleSetCommand hands the arguments to
 * processSetCommand, which validates each positional value, builds a list headed by a 12-character
 * tag and pads it to parameterNum entries before PsdOemHandler.requestOemCommands sends it as
 * request 14. handleReadCommand sends request 15 carrying only the tag. Both return 100 once the
 * request is handed off; the answer arrives in mCallListener, which delivers the final result
 * through modembase.sendAtCommandResult. handlerDepsChanged must see both services present before
 * the command is registered with the parser and the callback is in place.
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

public class AtCGTFT extends AtCommandHandler implements AtCommandHandlerExtApi {
    private static final String mName = "+CGTFT";
    private static final String TAG = "ATCMD";
    /**
     * Count of list entries sent for a set request: the tag plus eleven argument slots. The read
     * reply is parsed with one less, which is the eleven values without the tag.
     */
    private static final int parameterNum = 12;

    /**
     * Set to true once handlerDepsChanged has registered the command with the parser. It blocks a
     * second registration and decides whether cleanUp unregisters the callback.
     */
    private boolean mRegisterStatus = false;

    // Checks that str consists of exactly 'size' dot-separated integers, each within [min, max].
    private boolean checkDotString(String str, int size, int min, int max) {
        // Counts fields in len while walking the string. For example "10.0.0.1.255.255.255.0"
        // yields eight in-range fields and passes with size 8, while "1.300" fails at once because
        // 300 exceeds a max of 255.
        int len = 0;
        int fromIndex = 0;
        boolean ret = false;
        if (str.length() > 0) {
            try {
                while (fromIndex < str.length()) {
                    int endIndex = findChar('.', str, fromIndex);
                    String subStr = str.substring(fromIndex, endIndex);
                    // An empty field, as in "1..2", or a non-digit makes parseInt throw; the catch
                    // below logs it and the method returns false.
                    int intvalue = Integer.parseInt(subStr);
                    if (intvalue < min || intvalue > max)
                        return ret;
                    fromIndex = endIndex + 1;
                    len++;
                }
                // Only an exact field count passes, so a string with too few or too many fields
                // fails even when every value is in range. An empty str is never parsed and
                // returns false.
                if (size == len) ret = true;
            } catch (Exception e) {
                AtCommandLogUtil.loge(TAG, "exception in parseing the Dot String.", e);
            }
        }
        return ret;
    }

    /**
     * Returns the index of the first c at or after fromIndex, or str.length() when there is none,
     * so the caller's last substring runs to the end of the string.
     */
    private int findChar(char c, String str, int fromIndex) {
        for (int i = fromIndex; i < str.length(); ++i) {
            if (str.charAt(i) == c) return i;
        }
        return str.length();
    }

    /**
     * Sends the read request; the formatted answer arrives later in mCallListener under request id
     * 15.
     */
    public AtCommandResult handleReadCommand() {
        ArrayList<String> cmds = new ArrayList<String>();
        cmds.add(PsdOemHandler.cmdStringCGTFTG);// length should be 12

        if (true == PsdOemHandler.requestOemCommands(modembase,
                PsdOemHandler.cmdIntegerCGTFTG, cmds)) {
            return new AtCommandResult(100);
        } else {
            return new AtCommandResult(4);
        }
    }

    /**
     * Arguments are positional: index i picks the check in the switch, and each accepted value is
     * appended in order after the tag, so list slot i+1 always holds argument i. The first failing
     * check stops the loop.
     */
    private AtCommandResult processSetCommand(Object[] args) {
        ArrayList<String> cmds = new ArrayList<String>();
        boolean validArgs = true;
        int i, j, k;
        cmds.add(PsdOemHandler.cmdStringCGTFTS);// length should be 12

        try {
            j = 0;
            i = 0;
            k = args.length;
            while (i < k && (true == validArgs)) {
                // An empty argument adds a null placeholder, which keeps later arguments in their
                // slots. A null element throws here and ends in the outer catch.
                if (args[i].toString().length() == 0) {
                    cmds.add(null);
                    ++i;
                    continue;
                } else {
                    // i is incremented here, so each case reads its own argument as args[i - 1].
                    switch (i++) {
                        case 0:
                            // The cid is sent as the profile id that PsdOemHandler maps it to, not
                            // as typed. A non-Integer argument throws ClassCastException and the
                            // command fails.
                            j = ((Integer)args[i - 1]).intValue();
                            if (PsdOemHandler.isSecCidValid(j)) {
                                cmds.add(String.valueOf(
                                        PsdOemHandler.getProfileId(j)));
                            } else {
                                AtCommandLogUtil.loge(TAG,
                                        "The <cid> is not valid: " + j);
                                validArgs = false;
                            }
                            break;
                        case 1:
                            j = ((Integer)args[i - 1]).intValue();
                            if (j >= 1 && j <= 8) {
                                cmds.add(String.valueOf(j));
                            } else {
                                AtCommandLogUtil.loge(TAG,
                                "The <packet filter id> is not valid: " + j);
                                validArgs = false;
                            }
                            break;
                        case 2:
                            j = ((Integer)args[i - 1]).intValue();
                            if (j >= 0 && j <= 255) {
                                cmds.add(String.valueOf(j));
                            } else {
                                AtCommandLogUtil.loge(TAG,
                            "The <evaluation precedence index> is not valid: " + j);
                                validArgs = false;
                            }
                            break;
                        case 3:
                            String addr = ((String)args[i - 1]).replace("\"", "");
                            // After double quotes are removed, the address and mask must be 8
                            // dotted bytes (four address, four mask) or 32 (sixteen and sixteen),
                            // each from 0 to 255.
                            if (checkDotString(addr, 8, 0, 255)
                                || checkDotString(addr, 32, 0, 255)) {
                                cmds.add(addr);
                            } else {
                                AtCommandLogUtil.loge(TAG,
                            "The <source address and subnet mask> is not valid: " + addr);
                                validArgs = false;
                            }
                            break;
                        case 4:
                            j = ((Integer)args[i - 1]).intValue();
                            if (j >= 0 && j <= 255) {
                                cmds.add(String.valueOf(j));
                            } else {
                                AtCommandLogUtil.loge(TAG,
                "The <protocol number (ipv4) / next header (ipv6)> is not valid: " + j);
                                validArgs = false;
                            }
                            break;
                        case 5:
                            String portRange = ((String)args[i - 1]).replace("\"", "");
                            // A port range is two dotted numbers from 0 to 65535, such as
                            // "80.8080"; the quote-stripped string is forwarded unchanged.
                            if (checkDotString(portRange, 2, 0, 65535)) {
                                cmds.add(portRange);
                            } else {
                                AtCommandLogUtil.loge(TAG,
                                    "The <destination port range> is not valid: " + portRange);
                                validArgs = false;
                            }
                            break;
                        case 6:
                            String sourcePort = ((String)args[i - 1]).replace("\"", "");
                            if (checkDotString(sourcePort, 2, 0, 65535)) {
                                cmds.add(sourcePort);
                            } else {
                                AtCommandLogUtil.loge(TAG,
                                        "The <source port range> is not valid: " + sourcePort);
                                validArgs = false;
                            }
                            break;
                        case 7:
                            // Any value is accepted here. An Integer is forwarded as its decimal
                            // text; any other type makes the cast throw, and the argument is then
                            // forwarded as a String as given.
                            try {
                                cmds.add(String.valueOf(
                                        ((Integer)args[i - 1]).intValue()));
                            } catch (Exception e) {
                                cmds.add((String)args[i - 1]);
                            }
                            break;
                        case 8:
                            String tos = ((String)args[i - 1]).replace("\"", "");
                            if (checkDotString(tos, 2, 0, 65535)) {
                                cmds.add(tos);
                            } else {
                                AtCommandLogUtil.loge(TAG,
                    "The <type of service (tos) (ipv4) and mask / traffic class (ipv6) and mask> is not valid: " + tos);
                                validArgs = false;
                            }
                            break;
                        case 9:
                            try {
                                // An Integer flow label passes only if no bit above the low 16 is
                                // set, so 65535 passes while 65536 or any negative value fails. A
                                // non-Integer falls to the catch and is forwarded as a String
                                // without checks.
                                int flowLabel = ((Integer)args[i - 1]).intValue();
                                // only the low 16 bits may be set
                                if ((flowLabel & ~0xFFFF) == 0) {
                                    cmds.add(String.valueOf(flowLabel));
                                } else {
                                    AtCommandLogUtil.loge(TAG,
                                            "The <flow label (ipv6)> is not valid: " + flowLabel);
                                    validArgs = false;
                                }
                            } catch (Exception e) {
                                cmds.add((String)args[i - 1]);
                            }
                            break;
                        case 10:
                            j = ((Integer)args[i - 1]).intValue();
                            if (j >= 0 && j <= 3) {
                                cmds.add(String.valueOf(j));
                            } else {
                                AtCommandLogUtil.loge(TAG,
                        "The <direction> is not valid: " + j);
                                validArgs = false;
                            }
                            break;
                        // Reaching this case means there are more than eleven arguments, and the
                        // command is rejected.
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

        // Pads with nulls so the list always has parameterNum entries. For example, three
        // arguments give four entries, and eight nulls then make twelve.
        while (cmds.size() < parameterNum) {
            cmds.add(null);
        }

        AtCommandResult result;

        // Request id 14 marks this as the set request, which mCallListener answers with result 0
        // on success.
        if (true == PsdOemHandler.requestOemCommands(modembase,
                PsdOemHandler.cmdIntegerCGTFTS, cmds)) {
            result = new AtCommandResult(100);
        } else {
            result = new AtCommandResult(4);
        }
        return result;
    }

    /**
     * A null args array fails at once with result 4, without building a request.
     */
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
     * Answers locally with a fixed string of ranges; no OEM request is made.
     */
    public AtCommandResult handleTestCommand() {
        return new AtCommandResult(
        "+CGTFT: (\"IP\"), (1-8),(0-255),"
        +"(a1.a2.a3.a4.m1.m2.m3.m4|a1.a2.a3.a4.a5.a6.a7.a8.a9.a10.a11.a12.a13.a14.a15.a16.m1.m2.m3.m4.m5.m6.m7.m8.m9.m10.m11.m12.m13.m14.m15.m16),"
        +"(0-255),((0.0)-(65535.65535)),((0.0)-(65535.65535)),"
        +"(00000000-FFFFFFFF),((0.0)-(65535.65535)),(0000-FFFF),(0-3)");

    }

    private AtCmdCallbackListener mCallListener = new AtCmdCallbackListener() {
        // Responses for other request ids are only logged. A reply fails with result 4 when
        // errcode is -1, or when a read reply (15) has no response array; a set reply (14) with a
        // null response still reports result 0.
        @Override
        public void onRequestOemStringComplete (int requestId, int errcode,
                String[] response) {

            // 15 is the read request, 14 the set request
            if ((PsdOemHandler.cmdIntegerCGTFTG != requestId) &&
                    (PsdOemHandler.cmdIntegerCGTFTS != requestId)) {
                AtCommandLogUtil.logv(TAG, "The response is not related to +CGTFT");
            } else if ((-1 == errcode) || ((null == response) &&
                    (PsdOemHandler.cmdIntegerCGTFTG == requestId))) {
                modembase.sendAtCommandResult(
                        new AtCommandResult(4));
                AtCommandLogUtil.logv(TAG, "Error in response!");
            } else {
                switch (requestId) {
                case PsdOemHandler.cmdIntegerCGTFTS:
                    modembase.sendAtCommandResult(
                            new AtCommandResult(0));
                    break;
                case PsdOemHandler.cmdIntegerCGTFTG:
                    try {
                        // The read reply is formatted with parameterNum - 1, eleven fields, under
                        // the +CGTFT name. A parse exception becomes result 4 instead of escaping
                        // the callback.
                        String cgtft = PsdOemHandler.parseResponse(mName,
                                (parameterNum - 1), response);
                        modembase.sendAtCommandResult(new AtCommandResult(cgtft));
                    } catch (Exception e) {
                        AtCommandLogUtil.loge(TAG, "Exception in getting CGETFT get response ");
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

    public AtCGTFT(ModemBase mb) {
        super(mb);
    }

    @Override
    public void cleanUp() {
        // The callback is unregistered only when a registration was recorded. A failure is logged,
        // and the base class cleanup still runs.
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
        // Registration needs both services present and happens only once. The flag is set even if
        // registering the callback throws, which unregisters the command from the parser again.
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
            // When either service disappears, the parser registration is removed here, and
            // cleanUp removes the callback.
            modembase.getAtParser().unregister(mName);
            AtCommandLogUtil.logd(TAG, "unregistered from the atcmd fw!");

            cleanUp();
            mRegisterStatus = false;
        }
    }
}
