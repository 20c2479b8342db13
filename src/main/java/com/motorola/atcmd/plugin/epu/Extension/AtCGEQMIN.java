/*
 * Handles the +CGEQMIN AT command, which carries fifteen quality-of-service fields per context, by
 * passing read and set requests to the modem as OEM string requests. Read uses sequence id 4 and
 * set uses id 5. Both methods return 100 once the request is queued, and mCallListener later sends
 * the real result: formatted read data, 0 for an acknowledged set, or 4 on error. Set parameters
 * are range-checked one by one, and the first bad value rejects the whole command.
 * handlerDepsChanged must register the command and listener before any of this runs, and cleanUp
 * removes the listener.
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

public class AtCGEQMIN extends AtCommandHandler implements AtCommandHandlerExtApi {
  private final static String TAG = "ATCMD";
  private final static String mName = "+CGEQMIN";
  /**
   * True after handlerDepsChanged registers; it prevents repeat registration and tells cleanUp
   * whether there is a listener to remove.
   */
  private boolean mRegisterStatus = false;
  /**
   * The command word plus fifteen fields; shorter set lists are padded with null up to this size.
   */
  private final static int parameterNum = 16;

  private AtCmdCallbackListener mCallListener = new AtCmdCallbackListener() {
    public void onRequestOemStringComplete(int seqId, int result, String[] response) {
      String rsp = null;

      // Every reply reaching this listener is logged at error level, including replies for other
      // commands, before the id filter runs.
      AtCommandLogUtil.loge(TAG, "The response is related to " + seqId);
      // Ids 4 (read) and 5 (set) are the ones this class sends; all others are dropped without a
      // result.
      if (PsdOemHandler.cmdIntegerCGEQMING != seqId && PsdOemHandler.cmdIntegerCGEQMINS != seqId) {
        AtCommandLogUtil.logv(TAG, "The response is not related to " + mName);
        return;
      }

      // A null payload is an error only for the read; a set reply needs only a result other than
      // -1.
      if (-1 == result || (null == response && PsdOemHandler.cmdIntegerCGEQMING == seqId)) {
        modembase.sendAtCommandResult(new AtCommandResult(4));
        AtCommandLogUtil.logv(TAG, "The response or its content null!");
        return;
      }

      switch (seqId) {
        case PsdOemHandler.cmdIntegerCGEQMING:
          try {
            // The read reply is formatted as a fifteen-field +CGEQMIN response; a parse exception
            // still answers the pending command with 4.
            rsp = PsdOemHandler.parseResponse(mName, 15, response);
            modembase.sendAtCommandResult(new AtCommandResult(rsp));
          } catch (Exception e) {
            AtCommandLogUtil.loge(TAG, "Exception in getting "
                + mName + " response ");
            modembase.sendAtCommandResult(new AtCommandResult(4));
          }
          break;
        case PsdOemHandler.cmdIntegerCGEQMINS:
          modembase.sendAtCommandResult(new AtCommandResult(0));
          break;
      }
    }
  };

  public AtCommandResult handleTestCommand() {
    StringBuilder rTestStr = new StringBuilder();
    // Fixed text joined from two pieces; the ranges it lists are not used by processSetCommand.
    rTestStr.append("+CGEQMIN: \"IP\",(0-4),(0-384),(0-384),(0-64),(0-384),(0-2),(0-1500),");
    rTestStr.append("\"(0E0|1E2|1E3|1E4|1E5|1E6)\",\"(0E0|5E2|1E2|4E3|1E3|1E4|1E5|1E6|6E8)\",(0-3),(0-4000),(0-3),(0,1),(0,1)");

    return (new AtCommandResult(rTestStr.toString()));
  }

  public AtCommandResult handleReadCommand() {
    ArrayList<String> cmds = new ArrayList<String>();
    // Queues the read with id 4; the formatted answer arrives later through mCallListener.
    cmds.add(PsdOemHandler.cmdStringCGEQMING);
    if (true == PsdOemHandler.requestOemCommands(modembase, PsdOemHandler.cmdIntegerCGEQMING, cmds))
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
   * Converts up to fifteen positional AT parameters into OEM strings at index i+1 after the
   * command word. Empty parameters become null placeholders, and parameters past the fifteenth are
   * skipped by the default case. Validation stops at the first bad value, and wrong types or null
   * elements throw into the catch; both return 4.
   */
  private AtCommandResult processSetCommand(Object[] args) {
    ArrayList<String> cmds = new ArrayList<String>();
    boolean validArgs = true;
    cmds.add(PsdOemHandler.cmdStringCGEQMINS);

    try {
      int i = 0, j = args.length;
      while (i < j && true == validArgs) {
        if (0 == args[i].toString().length()) {
          cmds.add(null);
        } else {
          switch (i) {
            case 0:
              // The cid must pass isCidValid and is sent as the profile id from getProfileId.
              int cid = ((Integer) args[i]);
              if (PsdOemHandler.isCidValid(cid)) {
                cmds.add(String.valueOf(PsdOemHandler.getProfileId(cid)));
              } else {
                AtCommandLogUtil.loge(TAG, "The cid is not valide: " + cid);
                validArgs = false;
              }
              break;

            case 1:
              int trafficClass = ((Integer) args[i]);
              // Comparing powers of two is the same as trafficClass <= 4: 5 gives 32, which is
              // over 16 and fails; a negative value fails the first check.
              if (0 <= trafficClass && Math.pow(2, trafficClass) <= Math.pow(2, 4)) {
                cmds.add(String.valueOf(trafficClass));
              } else {
                AtCommandLogUtil.loge(TAG,
                        "The trafficClass is not valid: " + trafficClass);
                validArgs = false;
              }
              break;

            case 2:
              // Cases 2 to 5, 7, 11 and 12 are only required to be Integer and are sent unchanged
              // as decimal text.
              cmds.add(String.valueOf(((Integer) args[i]).intValue()));
              break;

            case 3:
              cmds.add(String.valueOf(((Integer) args[i]).intValue()));
              break;

            case 4:
              cmds.add(String.valueOf(((Integer) args[i]).intValue()));
              break;

            case 5:
              cmds.add(String.valueOf(((Integer) args[i]).intValue()));
              break;

            case 6:
              int deliveryOrder = ((Integer) args[i]);
              // Only 0, 1 or 2 are accepted.
              if (deliveryOrder == 0 ||
                      1 == deliveryOrder ||
                      2 == deliveryOrder) {
                cmds.add(String.valueOf(deliveryOrder));
              } else {
                AtCommandLogUtil.loge(TAG, "The deliveryOrder is not valid: " + deliveryOrder);
                validArgs = false;
              }
              break;

            case 7:
              cmds.add(String.valueOf(((Integer) args[i]).intValue()));
              break;

            case 8:
              // Both error-ratio strings are forwarded as text with their quotes stripped; their
              // format is not checked.
              String SDUerrorRatio = (String) args[i];
              // remove double-quote
              SDUerrorRatio = SDUerrorRatio.replace("\"", " ").trim();
              cmds.add(SDUerrorRatio);
              break;

            case 9:
              String residualBitErrorRatio = (String) args[i];
              // remove double-quote
              residualBitErrorRatio = residualBitErrorRatio.replace("\"", " ").trim();
              cmds.add(residualBitErrorRatio);

              break;

            case 10:
              int deliveryofErroneousSDUs = ((Integer) args[i]);
              // Same checks as trafficClass, here meaning the value must be 0 to 3: 3 gives 8 and
              // passes, 4 gives 16 and fails.
              if (0 <= deliveryofErroneousSDUs && Math.pow(2, deliveryofErroneousSDUs) <= Math.pow(2, 3)) {
                cmds.add(String.valueOf(deliveryofErroneousSDUs));
              } else {
                AtCommandLogUtil.loge(TAG,
                        "The deliveryofErroneousSDUs is not valid: " + deliveryofErroneousSDUs);
                validArgs = false;
              }
              break;

            case 11:
              cmds.add(String.valueOf(((Integer) args[i]).intValue()));
              break;

            case 12:
              cmds.add(String.valueOf(((Integer) args[i]).intValue()));
              break;

            case 13:
              int sourceStatisticsDescription = ((Integer) args[i]);
              // This field and the signalling indication in case 14 accept only 0 or 1.
              if (0 == sourceStatisticsDescription || 1 == sourceStatisticsDescription) {
                cmds.add(String.valueOf(sourceStatisticsDescription));
              } else {
                AtCommandLogUtil.loge(TAG, "The sourceStatisticsDescription is not valid: "
                  + sourceStatisticsDescription);
                validArgs = false;
              }
              break;

            case 14:
              int signallingIndication = ((Integer) args[i]);
              if (0 == signallingIndication || 1 == signallingIndication) {
                cmds.add(String.valueOf(signallingIndication));
              } else {
                AtCommandLogUtil.loge(TAG,
                        "The signallingIndication is not valid: " + signallingIndication);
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
    // Sent with id 5; the callback answers it with 0 when the modem reply carries no error.
    if (true == PsdOemHandler.requestOemCommands(modembase, PsdOemHandler.cmdIntegerCGEQMINS, cmds))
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
   * Registers the command and listener only when both services exist and nothing is registered
   * yet, and marks the handler registered even if listener registration throws, which unregisters
   * the command again. When either service disappears, the parser registration is removed and
   * cleanUp removes the listener.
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
        AtCommandLogUtil.loge(TAG, "Failed to register the callback listener.", e);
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

  public AtCGEQMIN(ModemBase mb) {
    super(mb);
  }
}
