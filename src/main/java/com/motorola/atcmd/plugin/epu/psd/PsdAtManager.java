/*
 * Owns the single CModem link used for AT traffic. It opens the tty and starts the CModem reader
 * thread on first use, writes commands ended with CR, and routes the lines read back through
 * processResponse. sendInternalAtCommand sets sInternalCommand and sCurrent so the answer is
 * consumed here, and only CNMI answers are acted on. sendAtCommand clears them and records the
 * modem, so responses and unsolicited results go to it as URCs. The class also holds the
 * online-data and sighup flags, hands call activation to PsdStateTracker, and converts IPv4
 * addresses to and from int.
 */
package com.motorola.atcmd.plugin.epu.psd;

import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.AtSmsUtil;
import com.motorola.atcmd.base.ModemBase;
import com.motorola.atcmd.plugin.epu.CModem;
import com.motorola.atcmd.plugin.epu.Extension.AtCNMI;

public class PsdAtManager {
    private static boolean sInternalCommand = false;
    private static int sCurrent;
    private static int sDns1;
    private static int sDns2;
    private static String sInterface;
    private static int sIpAddr;

    private static boolean online_data_mode = false;
    public static boolean engine_test_mode = false;
    private static boolean recv_sighup = false;


    // Internal command identifiers
    public static final int CGTAUP = 1;
    public static final int CGACT = 2;
    public static final int CGDEACT = 3;
    public static final int CGPADDR = 4;
    public static final int CGPADDR2 = 5;
    public static final int CGTDNS = 6;
    public static final int CGTDNS2 = 7;
    public static final int CGTNIN = 8;
    public static final int CMEE = 9;
    public static final int UNSOL = 10;
    public static final int CNMI = 11;
    /**
     * CMAX is the upper bound checked by sendInternalAtCommand, so an identifier added above CNMI
     * needs CMAX raised too.
     */
    public static final int CMAX = 11;

    public static String sDunApnName = "";


    private static CModem sCModem = null;
    private static ModemBase mb = null;

    private static final String CR = "\r";

    private static final String TAG = "ATCMD";

    /*
     * Sends an internal command to the CModem, opening the tty and starting
     * its reader thread first if needed. Commands outside the known range
     * only reset the internal command state. Returns false when nothing was
     * sent.
     */
    public static boolean sendInternalAtCommand(int cmd, String cs) {
        if ((CGTAUP <= cmd) && (cmd <= CMAX)) {
            if (sCModem == null) {
                sCModem = new CModem();
            }
            // The reader thread starts only after a successful open; if the open fails the command
            // is dropped and the caller told so.
            if (!sCModem.mTtyOpen) {
                if (!sCModem.openTTY()) {
                    // open tty failed, upper layer refuse to send internal at
                    // command, acturally can not send out
                    return false;
                } else {
                    // open tty succeed, start readingreader
                    Thread th = new Thread(sCModem);
                    th.start();

                }
            }
            // set internal send flags
            sInternalCommand = true;
            sCurrent = cmd;
            // send at command to cmodem
            sCModem.sendCommand(cs + CR);
            return true;
        } else {
            sInternalCommand = false;
            sCurrent = 0;
            return false;
        }
    }

    public static AtCommandResult sendAtCommand(ModemBase mbase, String c) {
        if (sCModem == null){
            // engine_test_mode is set only when this path, and not sendInternalAtCommand, creates
            // the CModem.
            engine_test_mode = true;
            sCModem = new CModem();
        }
        if (!sCModem.mTtyOpen) {
            if (!sCModem.openTTY()) {
                // open tty failed, upper layer refuse to send internal at
                // command, acturally can not send out
                return new AtCommandResult(4);
            } else {
                // open tty succeed, start readingreader
                Thread th = new Thread(sCModem);
                th.start();

            }
        }

        // Remembered so processResponse knows which modem receives the forwarded lines; the last
        // caller wins.
        mb = mbase;
        // set internal send flags
        sCurrent = 0;
        sInternalCommand = false;
        // send at command to cmodem
        sCModem.sendCommand(c + CR);
        // Returned before any answer arrives; the answer reaches the modem later through
        // processResponse.
        return new AtCommandResult(100);
    }

    public static void getAddrInfo() {
        String c = "AT+CGPADDR=1";
        sendInternalAtCommand(CGPADDR, c);
    }

    public static void sendActReq(String userName, String password) {
        // With user u and password p this sends AT+CGTAUP=1,0,u,p; the values are inserted as
        // given.
        String c = "AT+CGTAUP=1,0,";
        c += userName;
        c += ",";
        c += password;
        sendInternalAtCommand(CGTAUP, c);
    }

    public static void sendDeactReq() {
        String c = "AT+CGACT=0,1";
        sendInternalAtCommand(CGDEACT, c);
    }


    // Handles a response or unsolicited result read from the CModem.
    public static void processResponse(String r) {
        // Uppercased only for matching; the original line is the one forwarded.
        String ur = r.toUpperCase();

        if (isOnline_data_mode()) {
            // Nothing, the CModem doesn't response any command
        } else {
            // A network deactivation event is only logged and never forwarded, whichever command
            // is in flight.
            if ( ur.contains("+CGEV: NW DEACT")) {
                AtCommandLogUtil.loge(TAG, "Network Deactivated Event Received!");
            } else if (!sInternalCommand && mb == null) {
                // Before any command was forwarded no modem is known to pass the line to.
                AtCommandLogUtil.loge(TAG, "No modem to pass the CModem's line to: " + r);
            } else if (!sInternalCommand) {
                //check if is received CBS URC
                if (r.startsWith("\r\n"+"+CBM:") && r.endsWith("\r\n")) {
                    //in PDU mode the received text message needs to be converted to PDU
                    if (AtSmsUtil.getInstance().getSmsFormatType() == 0) {
                        // The CR LF framing is cut off before conversion and the PDU is sent under
                        // a +CBM: 88 header; a null conversion drops the broadcast.
                        String CellBroadcastMsgPdu = AtSmsUtil.getInstance().
                                parseCellBroadcaseMessageText2PDU(r.substring(2, r.length() - 2));
                        if(null != CellBroadcastMsgPdu){
                            mb.sendURC("+CBM: 88" + "\r\n" + CellBroadcastMsgPdu + "\r\n");
                        }else{
                            AtCommandLogUtil.logd(TAG, "CellBroadcastMsgPdu is  null, discard the message");
                        }
                    }else {
                        mb.sendURC(r);
                    }

                }else
                    mb.sendURC(r);

            } else {
                // Only a CNMI answer is acted on, matched against exactly CR LF OK CR LF after
                // uppercasing; the answer to any internal command clears sInternalCommand.
                switch (sCurrent) {
                    case CNMI:
                        // send at command to cmdoem result
                        if (ur.equals("\r\n" + "OK" + "\r\n"))
                            AtCNMI.cmodemResultOK();
                        else
                            AtCNMI.cmodemResultERROR();
                        break;
                    default:
                        break;
                }
                sInternalCommand = false;
            }
        }
    }

    public static int activateGPRSCall(ModemBase mb) {
        PsdStateTracker tracker = PsdStateTracker.getInstance(mb);
        return tracker.activateGPRSCall (mb);
    }

    public static int activateCDMACall(ModemBase mb) {
        PsdStateTracker tracker = PsdStateTracker.getInstance(mb);
        return tracker.activateCDMACall (mb);
    }

    public static void cleanUp() {
        if (PsdStateTracker.getInstance() != null)
            PsdStateTracker.getInstance().cleanUp();
    }

    public static int ipToInt(String addr) {
        if (addr == null || addr.length() == 0)
            return 0;

        int num = 0;
        String[] addrArray = addr.split("\\.");

        for (int i = 0; i < addrArray.length; i++) {
            num = num * 256 + (Integer.parseInt(addrArray[i]) % 256);
        }
        return num;
    }

    public static String intToIp(int addr) {
        int[] addrArray = new int[4];
        int i = addrArray.length - 1;

        while (i >= 0) {
            addrArray[i] = addr & 0xFF;
            addr >>= 8;
            i--;
        }

        return addrArray[0] + "." + addrArray[1] + "." + addrArray[2] + "."
                + addrArray[3];
    }

    public static void setOnline_data_mode(boolean online_data_mode) {
        PsdAtManager.online_data_mode = online_data_mode;
    }

    public static boolean isOnline_data_mode() {
        return online_data_mode;
    }

    public static void setRecv_sighup(boolean recv_sighup) {
        PsdAtManager.recv_sighup = recv_sighup;
    }

    public static boolean isRecv_sighup() {
        return recv_sighup;
    }


}
