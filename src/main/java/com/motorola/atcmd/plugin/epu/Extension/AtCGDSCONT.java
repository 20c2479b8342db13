/*
 * Handles the +CGDSCONT AT command. Test answers a fixed string, while read and set build OEM
 * string requests for the modem whose results arrive asynchronously. Read uses sequence id 12 and
 * set uses id 13. handleReadCommand and processSetCommand return 100 once the request is queued,
 * and mCallListener sends the final result when the reply with that id comes back.
 * handlerDepsChanged registers the command and listener when both modem services are present, and
 * cleanUp removes the listener.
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

public class AtCGDSCONT extends AtCommandHandler implements AtCommandHandlerExtApi {
  private final static String TAG = "ATCMD";
  private final static String mName = "+CGDSCONT";
  /**
   * Set by handlerDepsChanged once registered; it guards against double registration and decides
   * whether cleanUp unregisters the listener.
   */
  private boolean mRegisterStatus = false;
  /**
   * Padding target for set lists, which start with the command word. With no arguments the list
   * becomes the command plus five nulls; with all five arguments it already holds six entries and
   * gets no padding.
   */
  private final static int parameterNum = 6;

  private AtCmdCallbackListener mCallListener = new AtCmdCallbackListener() {
    public void onRequestOemStringComplete(int seqId, int result, String[] response) {
      String rsp = null;
      // Only replies for ids 12 and 13 are handled; any other id is logged and ignored without
      // sending a result.
      if (PsdOemHandler.cmdIntegerCGDSCNTG != seqId && PsdOemHandler.cmdIntegerCGDSCNTS != seqId) {
        AtCommandLogUtil.logv(TAG, "The response is not related to " + mName);
        return;
      }
      // A null payload is an error only for the read (id 12); a set reply is acknowledged with 0
      // without being read.
      if (-1 == result || (null == response && PsdOemHandler.cmdIntegerCGDSCNTG == seqId)) {
        modembase.sendAtCommandResult(new AtCommandResult(4));
        AtCommandLogUtil.logv(TAG, "Error in response!");
        return;
      }

      switch (seqId) {
        case PsdOemHandler.cmdIntegerCGDSCNTG:
          try {
            // The reply is parsed as a five-field +CGDSCONT response; a parse exception still
            // answers the pending command with 4.
            rsp = PsdOemHandler.parseResponse(mName, 5, response);
            modembase.sendAtCommandResult(new AtCommandResult(rsp));
          } catch (Exception e) {
            AtCommandLogUtil.loge(TAG, "Exception in getting "
                + mName + " response ");
            modembase.sendAtCommandResult(new AtCommandResult(4));
          }
          break;
        case PsdOemHandler.cmdIntegerCGDSCNTS:
          modembase.sendAtCommandResult(new AtCommandResult(0));
          break;
      }
    }
  };

  public AtCommandResult handleTestCommand() {
    // Fixed string, not computed from the checks in processSetCommand.
    String rTestStr = "+CGDSCONT: (4-6),(1-3),(0-3),(0-4),(0-1)";

    return (new AtCommandResult(rTestStr));
  }

  public AtCommandResult handleReadCommand() {
    ArrayList<String> cmds = new ArrayList<String>();
    // Queues the read with id 12; the data reaches the caller later through mCallListener.
    cmds.add(PsdOemHandler.cmdStringCGDSCNTG);
    if (true == PsdOemHandler.requestOemCommands(modembase, PsdOemHandler.cmdIntegerCGDSCNTG, cmds))
      return new AtCommandResult(100);
    else
      return new AtCommandResult(4);
  }

  public AtCommandResult handleSetCommand(Object[] args) {
    if (args == null) {
      AtCommandLogUtil.loge(TAG, "no args input..");
      return (new AtCommandResult(4));
    }

    return processSetCommand(args);
  }

  /**
   * Maps AT parameter i to list index i+1 after the command word. Empty parameters add null to
   * hold their place, and parameters past the fifth are skipped by the default case. The first
   * invalid value ends the loop, and null elements or wrong types throw and are caught; either way
   * the result is 4.
   */
  private AtCommandResult processSetCommand(Object[] args) {
    ArrayList<String> cmds = new ArrayList<String>();
    boolean validArgs = true;
    cmds.add(PsdOemHandler.cmdStringCGDSCNTS);

    try {
      int i = 0, j = args.length;
      while (i < j && true == validArgs) {
        if (0 == args[i].toString().length()) {
          cmds.add(null);
        } else {
          switch (i) {
            case 0:
              // The secondary cid must pass isSecCidValid, while the primary cid in case 1 must
              // pass isCidValid; both are sent as profile ids from getProfileId.
              int cid = ((Integer) args[i]);
              if (PsdOemHandler.isSecCidValid(cid)) {
                cmds.add(String.valueOf(PsdOemHandler.getProfileId(cid)));
              } else {
                AtCommandLogUtil.loge(TAG, "The cid is not valid: " + cid);
                validArgs = false;
              }
              break;

            case 1:
              int p_cid = ((Integer) args[i]);
              if (PsdOemHandler.isCidValid(p_cid)) {
                cmds.add(String.valueOf(PsdOemHandler.getProfileId(p_cid)));
              } else {
                AtCommandLogUtil.loge(TAG, "The p_cid is not valid: " + p_cid);
                validArgs = false;
              }
              break;

            case 2:
              int dcomp = ((Integer) args[i]);
              // Ranges checked: dcomp 0 to 3, hcomp 0 to 4, and the signalling flag 0 or 1. For
              // example, hcomp 5 stops the loop and the call returns 4.
              if (0 <= dcomp && dcomp <= 3) {
                cmds.add(String.valueOf(dcomp));
              } else {
                AtCommandLogUtil.loge(TAG, "The dcomp is not valid: " + dcomp);
                validArgs = false;
              }
              break;

            case 3:
              int hcomp = ((Integer) args[i]);
              if (0 <= hcomp && hcomp <= 4) {
                cmds.add(String.valueOf(hcomp));
              } else {
                AtCommandLogUtil.loge(TAG, "The hcomp is not valid: " + hcomp);
                validArgs = false;
              }
              break;

            case 4:
              int IM_CN_Signalling_Flag_Ind = ((Integer) args[i]);
              if (0 <= IM_CN_Signalling_Flag_Ind && IM_CN_Signalling_Flag_Ind <= 1) {
                cmds.add(String.valueOf(IM_CN_Signalling_Flag_Ind));
              } else {
                AtCommandLogUtil.loge(TAG,
                        "The IM_CN_Signalling_Flag_Ind is not valid: " + IM_CN_Signalling_Flag_Ind);
                validArgs = false;
              }
              break;
            default:
              break;
          }
        }
        i++;
      }

      if (false == validArgs) {
        AtCommandLogUtil.loge(TAG, "There is/are invalid args.");
        return new AtCommandResult(4);
      }

    } catch (Exception e) {
      AtCommandLogUtil.loge(TAG, "exception in parseing the args.", e);
      return new AtCommandResult(4);
    }

    // pad the remaining parameters with null
    while (cmds.size() < parameterNum)
      cmds.add(null);

    AtCommandResult result;
    // Sent with id 13, so the callback acknowledges it with 0 when the modem reply carries no
    // error.
    if (true == PsdOemHandler.requestOemCommands(modembase, PsdOemHandler.cmdIntegerCGDSCNTS, cmds))
      result = new AtCommandResult(100);
    else
      result = new AtCommandResult(4);

    return result;
  }

  @Override
  public void cleanUp() {
    // Only a listener that handlerDepsChanged registered is removed; a failure is logged, and
    // base-class cleanup still runs.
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
   * Registers with the parser and the telephony service only when both services exist and nothing
   * is registered yet; the flag is set even if listener registration throws, which unregisters the
   * command again. Losing either service removes the parser registration, and cleanUp the listener.
   */
  public void handlerDepsChanged() {
    if (null != modembase.networkService &&
            null != modembase.telephonyAtCmdService &&
            false == mRegisterStatus) {
      modembase.getAtParser().register(mName, this);

      try {
        modembase.telephonyAtCmdService.registerCallback(0, mCallListener.callback);
        AtCommandLogUtil.logd(TAG, " RegisterCallback for the telephonyAtCmdService service!");
      } catch (Exception e) {
        AtCommandLogUtil.loge(TAG, "Failed to Register the callback listener.", e);
        modembase.getAtParser().unregister(mName);
      }
      mRegisterStatus = true;
    } else if ((null == modembase.networkService ||
            null == modembase.telephonyAtCmdService) &&
            true == mRegisterStatus) {
      modembase.getAtParser().unregister(mName);
      AtCommandLogUtil.logd(TAG, "unregistered from the atcmd fw!");
      cleanUp();
      mRegisterStatus = false;
    }
  }

  public AtCGDSCONT(ModemBase mb) {
    super(mb);
  }
}
