/*
 * Handles +CGCMOD, which modifies a secondary packet context identified by its cid, and its test
 * form, which lists secondary cids. Both build an OEM string request for PsdOemHandler, with id 24
 * for set and id 25 for test. Each returns result code 100 when the request is sent and relies on
 * the callback to send the final result. Registration follows the same both-services-present rule
 * as the other handlers.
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

public class AtCGCMOD extends AtCommandHandler implements AtCommandHandlerExtApi {

	private static final String TAG = "ATCMD";
	private static final String mName = "+CGCMOD";
	/**
	 * Minimum number of entries in the OEM request, tag included; shorter lists are padded with
	 * null.
	 */
	private static final int parameterNum = 2;
	private boolean mRegisterStatus = false;

	private AtCmdCallbackListener mCallListener = new AtCmdCallbackListener() {
		public void onRequestOemStringComplete(int id, int error, String[] response) {
			if ((PsdOemHandler.cmdIntegerCGCMODS != id) && (PsdOemHandler.cmdIntegerCGCMODT != id)) {
				AtCommandLogUtil.logv(TAG, "The response is not related to +CGCMOD");
				return;
			}

			// Error -1 fails either request, but a null response fails only the test request,
			// whose reply is parsed.
			if ((-1 == error) || ((response == null) && (PsdOemHandler.cmdIntegerCGCMODT == id))) {
				modembase.sendAtCommandResult(new AtCommandResult(4));
				AtCommandLogUtil.logv(TAG, "Error in response or operation");
				return;
			}

			switch (id) {
			case PsdOemHandler.cmdIntegerCGCMODT:
				try {
					// The reply list is formatted by PsdOemHandler.parseSecCidList under the
					// +CGCMOD name, and any exception during this becomes result 4.
					String rsp = PsdOemHandler.parseSecCidList(mName, response);
					modembase.sendAtCommandResult(new AtCommandResult(rsp));
				} catch (Exception e) {
					AtCommandLogUtil.loge(TAG, "Exception in getting CGCMOD test response ");
					modembase.sendAtCommandResult(new AtCommandResult(4));
				}
				break;
			case PsdOemHandler.cmdIntegerCGCMODS:
				modembase.sendAtCommandResult(new AtCommandResult(0));
				break;
			}
		}
	};

	public AtCGCMOD(ModemBase modembase) {
		super(modembase);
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

	public void handlerDepsChanged() {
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

    private AtCommandResult processSetCommand(Object[] args) {
    	ArrayList<String> cmds = new ArrayList<String>();
        boolean validArgs = true;
        cmds.add(PsdOemHandler.cmdStringCGCMODS);
        try {
            int size = args.length;
            // Only the first argument, the cid, is accepted. An empty argument at any position
            // becomes a null entry, and any other non-empty argument after the cid makes the
            // arguments invalid.
            for(int i=0; i < size && (true == validArgs); i++) {
                if(args[i].toString().length() == 0) {
                    cmds.add(null);
                    continue;
                }

                switch(i) {
                    case 0:
                        int cid = ((Integer) args[i]).intValue();
                        // The cid must be a valid secondary cid and is sent as its profile id; the
                        // break inside the else only leaves the switch, and the loop stops because
                        // validArgs is false.
                        if(PsdOemHandler.isSecCidValid(cid)) {
                    	    cmds.add(String.valueOf(PsdOemHandler.getProfileId(cid)));
                        } else {
                            AtCommandLogUtil.loge(TAG, "The cid is not valid: " + cid);
                            validArgs = false;
                            break;
                        }
                        break;
                    default:
                        validArgs = false;
                }
            }

            if(!validArgs) {
                AtCommandLogUtil.loge(TAG, "There is/are invalid args.");
                return new AtCommandResult(4);
            }
        }catch (Exception e) {
            // A non-Integer cid throws ClassCastException and is answered with result 4.
            AtCommandLogUtil.loge(TAG, "exception in parseing the args.", e);
            return new AtCommandResult(4);
        }

       // For example, "AT+CGCMOD=5" with a valid secondary cid gives the tag plus one profile id,
       // already two entries, while an empty argument list gives only the tag and gets one null
       // appended.
       while(cmds.size() < parameterNum) {
		  cmds.add(null);
	   }

	   AtCommandResult result = true == PsdOemHandler.requestOemCommands(modembase, PsdOemHandler.cmdIntegerCGCMODS, cmds) ? new AtCommandResult(100) : new AtCommandResult(4);

	   return result;
   }

   public AtCommandResult handleSetCommand(Object[] args) {
   	   AtCommandResult result;

	   // A null array is rejected here; an empty array passes through to processSetCommand and is
	   // sent with only padding.
	   if ( args == null) {
	      AtCommandLogUtil.loge(TAG, "no args input..");
	      result = new AtCommandResult(4);
	    } else {
		    result = processSetCommand(args);
	    }
	    return result;
    }

    public AtCommandResult handleTestCommand() {
    	ArrayList<String> cmds = new ArrayList<String>();

    	// The test form asks for the secondary cid list with id 25, and the callback formats the
    	// reply.
    	cmds.add(PsdOemHandler.cmdStringCGCMODT);
    	return PsdOemHandler.requestOemCommands(modembase, PsdOemHandler.cmdIntegerCGCMODT, cmds ) ? new AtCommandResult(100)
    			: new AtCommandResult(4);
    }
}
