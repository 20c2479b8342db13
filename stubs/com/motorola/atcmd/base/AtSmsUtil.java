/*
 * Stand-in for the AT command framework's SMS settings, one instance for all ports: the message
 * format of +CMGF (0 PDU, the default; 1 text), the +CNMI routing and the +CSCB broadcast
 * selection. parseCellBroadcaseMessageText2PDU turns a text-mode broadcast into the 88-octet
 * page of 3GPP 23.041 for a DTE in PDU mode.
 */
package com.motorola.atcmd.base;

import com.android.internal.telephony.EncodeException;
import com.android.internal.telephony.GsmAlphabet;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AtSmsUtil {
    private static final String TAG = "ATCMD";
    /** A page holds 93 characters of the GSM 7-bit alphabet, padded with CR. */
    private static final int PAGE_SEPTETS = 93;
    private static final Pattern CBM_TEXT = Pattern.compile(
            "\\+CBM: (\\d+),(\\d+),(\\d+),(\\d+),(\\d+)\r\n(.*)", Pattern.DOTALL);

    public static class CNMI {
        public int mode, mt, bm, ds, bfr;

        public CNMI(int mode, int mt, int bm, int ds, int bfr) {
            this.mode = mode;
            this.mt = mt;
            this.bm = bm;
            this.ds = ds;
            this.bfr = bfr;
        }
    }

    public static class CSCB {
        public int mode;
        public String mids, dcss;

        public CSCB(int mode, String mids, String dcss) {
            this.mode = mode;
            this.mids = mids;
            this.dcss = dcss;
        }
    }

    private static AtSmsUtil sInstance = null;
    private volatile int mSmsFormatType = 0;
    private CNMI mCNMI = new CNMI(0, 0, 0, 0, 0);

    public static synchronized AtSmsUtil getInstance() {
        if (sInstance == null) {
            sInstance = new AtSmsUtil();
        }
        return sInstance;
    }

    public int getSmsFormatType() {
        return mSmsFormatType;
    }

    /** Set by the framework's +CMGF. */
    public void setSmsFormatType(int type) {
        mSmsFormatType = type;
    }

    /** A copy of the current settings. */
    public synchronized CNMI getCNMIconfig() {
        return new CNMI(mCNMI.mode, mCNMI.mt, mCNMI.bm, mCNMI.ds, mCNMI.bfr);
    }

    public synchronized void updateCNMIconfig(CNMI cnmi) {
        mCNMI = new CNMI(cnmi.mode, cnmi.mt, cnmi.bm, cnmi.ds, cnmi.bfr);
    }

    public void updateCSCBconfig(CSCB cscb) {
        AtCommandLogUtil.logd(TAG, "CSCB " + cscb.mode + ",\"" + cscb.mids + "\",\"" + cscb.dcss + "\"");
    }

    /**
     * "+CBM: sn,mid,dcs,page,pages" CR LF text as hex: serial number and message id two octets
     * each, the DCS, the page parameter (page number in the high nibble, page count in the low
     * one), then the text packed in the GSM 7-bit alphabet; null when the text does not parse.
     */
    public String parseCellBroadcaseMessageText2PDU(String message) {
        Matcher m = CBM_TEXT.matcher(message);
        if (!m.matches()) {
            return null;
        }
        int[] header = new int[5];
        int[] limits = { 0xFFFF, 0xFFFF, 0xFF, 0xF, 0xF };
        for (int i = 0; i < header.length; i++) {
            header[i] = Integer.parseInt(m.group(i + 1));
            if (header[i] > limits[i]) {
                return null;
            }
        }
        StringBuilder text = new StringBuilder(m.group(6));
        while (text.length() < PAGE_SEPTETS) {
            text.append('\r');
        }
        byte[] packed;
        try {
            packed = GsmAlphabet.stringToGsm7BitPacked(text.toString());
        } catch (EncodeException e) {
            return null;
        }
        // The first octet is the septet count.
        if ((packed[0] & 0xFF) != PAGE_SEPTETS) {
            return null;
        }
        StringBuilder pdu = new StringBuilder(String.format("%04X%04X%02X%X%X",
                header[0], header[1], header[2], header[3], header[4]));
        for (int i = 1; i < packed.length; i++) {
            pdu.append(String.format("%02X", packed[i] & 0xFF));
        }
        return pdu.toString();
    }
}
