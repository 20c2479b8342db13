/*
 * Handles the +CGDCONT AT command by turning test, read and set requests into OEM string requests
 * to the modem and answering later through a callback. Read sends sequence id 6 and set sends id 7
 * through PsdOemHandler.requestOemCommands. Both return result 100 at once, and mCallListener
 * sends the final result when the reply with the matching id arrives. handlerDepsChanged must run
 * once the network and AT-command services exist, because it registers both the command and the
 * listener, and cleanUp removes the listener. A successful set also writes the APN into the shared
 * PsdOemHandler.mAPNs table.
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

public class AtCGDCONT extends AtCommandHandler implements AtCommandHandlerExtApi {

  private final static String TAG = "ATCMD";
  private final static String mName = "+CGDCONT";
  /**
   * True once handlerDepsChanged has registered the command and listener; it stops a second
   * registration and gates the unregister in cleanUp.
   */
  private boolean mRegisterStatus = false;
  /**
   * Minimum size of a set request list: the command word plus six fields, padded with null.
   */
  private final static int parameterNum = 7;

  private AtCmdCallbackListener mCallListener = new AtCmdCallbackListener() {
    @Override
    public void onRequestOemStringComplete(int seqId, int result, String[] response) {
      String rsp = null;
      // Only ids 6 (read) and 7 (set), the ids this class passes to requestOemCommands, are
      // answered; any other reply is logged and dropped without sending a result.
      if (PsdOemHandler.cmdIntegerCGDCONTG != seqId && PsdOemHandler.cmdIntegerCGDCONTS != seqId) {
        AtCommandLogUtil.logv(TAG, "The response is not related to " + mName);
        return;
      }
      // A failed request fails either id, but a missing payload fails only a read, because a set
      // reply is acknowledged without looking at it.
      if (-1 == result || (null == response && PsdOemHandler.cmdIntegerCGDCONTG == seqId)) {
        modembase.sendAtCommandResult(new AtCommandResult(4));
        AtCommandLogUtil.logv(TAG, "Error in response!");
        return;
      }

      switch (seqId) {
        case PsdOemHandler.cmdIntegerCGDCONTG:
          try {
            // parseResponse formats the reply as a +CGDCONT response; any exception while parsing
            // becomes result 4, so the pending command still gets an answer.
            rsp = PsdOemHandler.parseResponse(mName, 6, response);
            modembase.sendAtCommandResult(new AtCommandResult(rsp));
          } catch (Exception e) {
            AtCommandLogUtil.loge(TAG, "Exception in getting "
                + mName + " response ");
            modembase.sendAtCommandResult(new AtCommandResult(4));
          }
          break;
        case PsdOemHandler.cmdIntegerCGDCONTS:
          modembase.sendAtCommandResult(new AtCommandResult(0));
          break;
      }
    }
  };

  public AtCommandResult handleTestCommand() {
    // Fixed reply, not derived from the checks in processSetCommand.
    String rTestStr = "+CGDCONT: (1-3),(\"IP\"),,,0,0";

    return (new AtCommandResult(rTestStr));
  }

  public AtCommandResult handleReadCommand() {
    ArrayList<String> cmds = new ArrayList<String>();
    cmds.add(PsdOemHandler.cmdStringCGDCONTG);
    // The call only queues the request; 100 is returned now, and the read data arrives in
    // mCallListener under id 6.
    if (true == PsdOemHandler.requestOemCommands(modembase, PsdOemHandler.cmdIntegerCGDCONTG, cmds))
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
   * Builds the OEM list by position: index 0 is the command word and AT parameter i goes to index
   * i+1, so args (1, "IP", "apn") give [command, profile id of 1, IP, apn, null, null, null]. The
   * first bad field ends the loop, and cast or null failures are caught; both return 4.
   */
  private AtCommandResult processSetCommand(Object[] args) {
    ArrayList<String> cmds = new ArrayList<String>();
    boolean validArgs = true;
    cmds.add(PsdOemHandler.cmdStringCGDCONTS);

    try {
      String apn = "";
      int cid = 0, i = 0, j = args.length;
      while (i < j && true == validArgs) {
        // An empty parameter still adds a null placeholder, so later fields keep their positions;
        // a null element throws here and lands in the catch.
        if (0 == args[i].toString().length()) {
          cmds.add(null);
        } else {
          switch (i) {
          case 0:
            // The cid is checked with isCidValid and sent as its profile id, not as typed; it is
            // also kept as the mAPNs index below.
            cid = ((Integer) args[i]);
            if (PsdOemHandler.isCidValid(cid)) {
              cmds.add(String.valueOf(PsdOemHandler.getProfileId(cid)));
            } else {
              AtCommandLogUtil.loge(TAG, "The cid is not valid: " + cid);
              validArgs = false;
            }
            break;
          case 1:
            String pdpType = (String) args[i];
            // Quotes become spaces and are trimmed off, and the type is uppercased, so a quoted
            // lowercase "ip" is compared as IP.
            pdpType = pdpType.replace("\"", " ").trim().toUpperCase();
            if (PsdOemHandler.mSupportPDPType.contains(pdpType)) {
              cmds.add(pdpType);
            } else {
              AtCommandLogUtil.loge(TAG, "The pdp type is not valid: " + pdpType);
              validArgs = false;
            }
            break;
          case 2:
            apn = (String) args[i];
            apn = apn.replace("\"", " ").trim();
            cmds.add(apn);
            break;
          case 3:
            String pdpAddr = (String) args[i];
            pdpAddr = pdpAddr.replace("\"", " ").trim();
            cmds.add(pdpAddr);
            break;
          case 4:
            int dcomp = ((Integer) args[i]);
            // Only 0 is accepted for both data and header compression.
            if (0 == dcomp) {
              cmds.add(String.valueOf(dcomp));
            } else {
              AtCommandLogUtil.loge(TAG, "The dcomp is not valid: " + dcomp);
              validArgs = false;
            }
            break;
          case 5:
            int hcomp = ((Integer) args[i]);
            if (0 == hcomp) {
              cmds.add(String.valueOf(hcomp));
            } else {
              AtCommandLogUtil.loge(TAG, "The hcomp is not valid: " + hcomp);
              validArgs = false;
            }
            break;
          }
        }
        i++;
      }

      // The APN is cached before the modem request is sent. If the cid was left empty it stays 0,
      // the index becomes -1, and the exception is caught, which returns 4.
      if (true == validArgs)
        PsdOemHandler.mAPNs[cid - 1] = apn;
      else {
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
    // As with reads, the outcome comes later through mCallListener, here under id 7.
    if (true == PsdOemHandler.requestOemCommands(modembase, PsdOemHandler.cmdIntegerCGDCONTS, cmds))
        result = new AtCommandResult(100);
    else
        result = new AtCommandResult(4);

    return result;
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
   * With both services present and nothing registered yet, this registers the command with the
   * parser and the listener; mRegisterStatus becomes true even if listener registration throws, and
   * the command is then unregistered again. If either service goes away while registered, the
   * parser registration is removed and cleanUp removes the listener.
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

  public AtCGDCONT(ModemBase mb) {
    super(mb);
  }
}
