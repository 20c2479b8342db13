/*
 * Bound Android service whose binder answers getCommandHandlerMap with a map from AT command names
 * to fully qualified handler class names. The map is rebuilt on every call, so its conditional
 * entries follow the operator property and the presence of /dev/modem at the moment of the call.
 * onBind hands every client the same binder instance.
 */
package com.motorola.atcmd.plugin.epu;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemProperties;
import android.text.TextUtils;

import com.motorola.atcmd.pluginMgr.IAtPlugin;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MotoAtCmdEpuPlugin extends Service {

    /**
     * Each prefix is joined with a simple class name, e.g. "+CGACT" maps to
     * "com.motorola.atcmd.plugin.epu.Extension.AtCGACT".
     */
    private static final String EXTENSION_DIR = "com.motorola.atcmd.plugin.epu.Extension.";
    private static final String MOTO_DIR = "com.motorola.atcmd.plugin.epu.Mot.";
    private static final String BASIC_DIR = "com.motorola.atcmd.plugin.epu.Basic.";

    private IBinder mBinder = new IAtPlugin.Stub() {
        public Map getCommandHandlerMap() {
            Map<String, String> AtHandlers = new HashMap<String, String>();

            // Only the dial command "D" uses the Basic prefix; all other entries use the Extension
            // prefix.
            AtHandlers.put("D", BASIC_DIR + "AtD");

            // fill extension commands
            AtHandlers.put("+CGACT", EXTENSION_DIR + "AtCGACT");
            AtHandlers.put("+CGATT", EXTENSION_DIR + "AtCGATT");
            AtHandlers.put("+CGDCONT", EXTENSION_DIR + "AtCGDCONT");
            AtHandlers.put("+CGQREQ", EXTENSION_DIR + "AtCGQREQ");
            AtHandlers.put("+CGEQREQ", EXTENSION_DIR + "AtCGEQREQ");
            AtHandlers.put("+CGEQMIN", EXTENSION_DIR + "AtCGEQMIN");
            AtHandlers.put("+CNMA", EXTENSION_DIR + "AtCNMA");
            AtHandlers.put("+CGEQOS", EXTENSION_DIR + "AtCGEQOS");
            AtHandlers.put("+CGEQOSRDP", EXTENSION_DIR + "AtCGEQOSRDP");
            AtHandlers.put("+CGTFT", EXTENSION_DIR + "AtCGTFT");
            AtHandlers.put("+CGTFTRDP", EXTENSION_DIR + "AtCGTFTRDP");
            // The comparison is exact and case-sensitive. When the property is unset,
            // SystemProperties.get returns an empty string, which does not match, so +CGCMOD is
            // still registered.
            if (!TextUtils.equals("verizon", SystemProperties.get("gsm.operator.alpha")))
            {
                AtHandlers.put("+CGCMOD", EXTENSION_DIR + "AtCGCMOD");
            }
            AtHandlers.put("+CGDSCONT", EXTENSION_DIR + "AtCGDSCONT");
            AtHandlers.put("+CGSCONTRDP", EXTENSION_DIR + "AtCGSCONTRDP");

            AtHandlers.put("+CGEREP", EXTENSION_DIR + "AtCGEREP");
            // these handlers need the modem device
            if (hasCAT())
            {
                // These four entries appear only when hasCAT finds the device node present.
                AtHandlers.put("+CMEE", EXTENSION_DIR + "AtCMEE");
                AtHandlers.put("+CGQMIN", EXTENSION_DIR + "AtCGQMIN");
                AtHandlers.put("+CSCB", EXTENSION_DIR + "AtCSCB");
                AtHandlers.put("+CNMI", EXTENSION_DIR + "AtCNMI");
            }

            return AtHandlers;
        } 
    };

    public IBinder onBind(Intent intent) {  
        return mBinder;
    }
    
    /**
     * Only checks that the path exists, using the same path CModem opens; the device is never
     * opened or probed here.
     */
    private boolean hasCAT()
    {
        String DEVNAME = "/dev/modem";
        File cmodem = new File(DEVNAME);
        return cmodem.exists(); 
    }
}
