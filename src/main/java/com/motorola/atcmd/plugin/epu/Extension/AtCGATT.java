/*
 * Handles +CGATT, querying and setting the packet attach state through OEM requests sent by
 * PsdOemHandler. The read command sends request id 8 and the set command sends id 9. Each returns
 * result code 100, and the callback later sends the final result for that id. The command and the
 * callback are registered once both the network and the telephony services are present.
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

public class AtCGATT extends AtCommandHandler implements AtCommandHandlerExtApi {

	private static final String TAG = "ATCMD";
	private static final String mName = "+CGATT";
	private boolean mRegisterStatus = false;
	private AtCmdCallbackListener mCallListener = new AtCmdCallbackListener() {
		public void onRequestOemStringComplete(int id, int error, String[] response) {

			// Ids 8 and 9 are the ones handleReadCommand and handleSetCommand send; any other id
			// is ignored.
			if (( PsdOemHandler.cmdIntegerCGATTG != id) && ( PsdOemHandler.cmdIntegerCGATTS != id)) {
				AtCommandLogUtil.logv(TAG, "The response is not related to +CGATT");
				return;
			}

			// Error -1 fails either request, but a null response fails only the read, because the
			// set reply carries no data.
			if ((-1 == error) || ((response == null) && ( PsdOemHandler.cmdIntegerCGATTG == id))) {
				modembase.sendAtCommandResult(new AtCommandResult(4));
				AtCommandLogUtil.logv(TAG, "Error in response or operation");
				return;
			}

			StringBuffer rsp = new StringBuffer();
			switch (id) {
			case PsdOemHandler.cmdIntegerCGATTG:
				try {
                    // The first response string is the state, giving for example "+CGATT: 1"; an
                    // empty array throws and is answered with result 4.
                    rsp.append(mName).append(": ").append(String.valueOf(response[0]));
					modembase.sendAtCommandResult(new AtCommandResult(rsp.toString()));
				} catch (Exception e) {
					AtCommandLogUtil.loge(TAG, "Exception in getting CGATT response ");
					modembase.sendAtCommandResult(new AtCommandResult(4));
				}
				break;
			case PsdOemHandler.cmdIntegerCGATTS:
                modembase.sendAtCommandResult(new AtCommandResult(0));
				break;
			}
		}
	};

	public AtCGATT(ModemBase modembase) {
		super(modembase);
	}

	private boolean checkArgs(Object[] args) {
		// Returns true only when args[0] is an Integer equal to 0 or 1; a non-Integer argument
		// throws, is logged and yields false.
		boolean checked = false;
		try {
			int state = ((Integer) args[0]).intValue();

			if ((0 == state) || (1 == state)) {
				checked = true;
			}
		} catch (Exception e) {
			AtCommandLogUtil.loge(TAG, "exception in get the state code.", e);
		}

		return checked;
	}

	@Override
	public void cleanUp() {
		// The callback is unregistered only if handlerDepsChanged registered it.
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
		// Acts only on a change: it registers when both services appear and nothing is registered
		// yet, and unregisters the command when either service disappears.
		if ((modembase.networkService != null) && (modembase.telephonyAtCmdService != null) && (!mRegisterStatus)) {
			modembase.getAtParser().register(mName, this);

			try {
				modembase.telephonyAtCmdService.registerCallback(0, mCallListener.callback);
				AtCommandLogUtil.logd(TAG, " RegisterCallback for the telephonyAtCmdService service!");
			} catch (Exception e) {
				AtCommandLogUtil.loge(TAG, "Failed to register the callback listener.", e);
				modembase.getAtParser().unregister(mName);
			}

			mRegisterStatus = true;
		} else if (((modembase.networkService == null) || (modembase.telephonyAtCmdService == null)) && (mRegisterStatus)) {
			modembase.getAtParser().unregister(mName);
			AtCommandLogUtil.logd(TAG, "unregistered from the atcmd fw!");
			cleanUp();
			mRegisterStatus = false;
		}
	}

	/**
	 * Handle "AT+CGATT?" command. 
	 */
	public AtCommandResult handleReadCommand() {
		ArrayList<String> cmds = new ArrayList<String>();

		cmds.add(PsdOemHandler.cmdStringCGATTG);
		return PsdOemHandler.requestOemCommands(modembase, PsdOemHandler.cmdIntegerCGATTG, cmds ) ? new AtCommandResult(100)
				: new AtCommandResult(4);
	}

	/**
	 * Handle "AT+CGATT: Set command : "AT+CGATT=<state>
	 */
	public AtCommandResult handleSetCommand(Object[] args) {
		AtCommandResult result;

		if (args.length == 0) {
			AtCommandLogUtil.loge(TAG, "no args input..");
			result = new AtCommandResult(4);
		} else if (!checkArgs(args)) {
			AtCommandLogUtil.loge(TAG, "the input args are not valid.");
			result = new AtCommandResult(4);
		} else {
			// checkArgs has already confirmed that args[0] is Integer 0 or 1, so the OEM request
			// is the tag followed by that state.
			ArrayList<String> cmds = new ArrayList<String>();
			cmds.add(PsdOemHandler.cmdStringCGATTS);
			
			try {
			    int state = ((Integer) args[0]).intValue();
			    cmds.add(String.valueOf(state));
			} catch (Exception e) {
			  AtCommandLogUtil.loge(TAG, "exception in get the state code.", e);
			}
			
			result = true == PsdOemHandler.requestOemCommands(modembase, PsdOemHandler.cmdIntegerCGATTS, cmds) ? new AtCommandResult(100) : new AtCommandResult(4);
		}
		return result;
	}

	/**
	 * Handle "AT+CGATT: Test command :  "AT+CGATT=?"
	 */
	public AtCommandResult handleTestCommand() {
		AtCommandResult result = new AtCommandResult("+CGATT: (0,1)");
		return result;
	}
}
