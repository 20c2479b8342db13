/*
 * Converts between the CID numbers used in AT commands and the profile ids of OEM string requests,
 * and formats OEM responses as AT response text. Primary CIDs 1 to 3 map to profile ids from 1001,
 * secondary CIDs above 3 map from 3001, and getCid undoes this on the way back. parseResponse
 * turns a flat array of response fields into one line per record, and parseTestResponse builds the
 * bracketed CID list of a test response. requestOemCommands sends the request strings through the
 * modem's network service. The static APN and interface-name tables are indexed by primary CID
 * minus one.
 */
package com.motorola.atcmd.plugin.epu.psd;

import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.ModemBase;

import java.util.ArrayList;

public class PsdOemHandler {
    private static final String TAG = "ATCMD";
    public static final String CATEGORY = "3GSM";
    public static final int cmdIntegerCGQREQG = 0;
    /**
     * Each command string is padded with spaces to twelve characters; several of the T entries
     * reuse cmdStringCGSCRDPT, and CGACT_DUN has no string.
     */
    public static final String cmdStringCGQREQG = "3GSMCGQREQG ";
    public static final int cmdIntegerCGQREQS = 1;
    public static final String cmdStringCGQREQS = "3GSMCGQREQS ";
    public static final int cmdIntegerCGEQREQG = 2;
    public static final String cmdStringCGEQREQG = "3GSMCGEQREQG";
    public static final int cmdIntegerCGEQREQS = 3;
    public static final String cmdStringCGEQREQS = "3GSMCGEQREQS";
    public static final int cmdIntegerCGEQMING = 4;
    public static final String cmdStringCGEQMING = "3GSMCGEQMING";
    public static final int cmdIntegerCGEQMINS = 5;
    public static final String cmdStringCGEQMINS = "3GSMCGEQMINS";
    public static final int cmdIntegerCGDCONTG = 6;
    public static final String cmdStringCGDCONTG = "3GSMCGDCONTG ";
    public static final int cmdIntegerCGDCONTS = 7;
    public static final String cmdStringCGDCONTS = "3GSMCGDCONTS ";
    public static final int cmdIntegerCGATTG = 8;
    public static final String cmdStringCGATTG = "3GSMCGATTG  ";
    public static final int cmdIntegerCGATTS = 9;
    public static final String cmdStringCGATTS = "3GSMCGATTS  ";
    public static final int cmdIntegerCGACTS = 10;
    public static final String cmdStringCGACTS = "3GSMCGACT   ";
    public static final int cmdIntegerCGACT_DUN = 11;
    public static final int cmdIntegerCGDSCNTG = 12;
    public static final String cmdStringCGDSCNTG = "3GSMCGDSCNTG";
    public static final int cmdIntegerCGDSCNTS = 13;
    public static final String cmdStringCGDSCNTS = "3GSMCGDSCNTS";
    public static final int cmdIntegerCGTFTS = 14;
    public static final String cmdStringCGTFTS = "3GSMCGTFTS  ";
    public static final int cmdIntegerCGTFTG = 15;
    public static final String cmdStringCGTFTG = "3GSMCGTFTG  ";
    public static final int cmdIntegerCGSCRDPS = 16;
    public static final String cmdStringCGSCRDPS = "3GSMCGSCRDPG";
    public static final int cmdIntegerCGSCRDPT = 17;
    public static final String cmdStringCGSCRDPT = "3GSMCGSCRDPT";
    public static final int cmdIntegerCGTFRDPS = 18;
    public static final String cmdStringCGTFRDPS = "3GSMCGTFRDPG";
    public static final int cmdIntegerCGTFRDPT = 19;
    public static final String cmdStringCGTFRDPT = cmdStringCGSCRDPT;
    public static final int cmdIntegerCGEQOSS = 20;
    public static final String cmdStringCGEQOSS = "3GSMCGEQOSS ";
    public static final int cmdIntegerCGEQOSG = 21;
    public static final String cmdStringCGEQOSG = "3GSMCGEQOSG ";
    public static final int cmdIntegerEQOSRDPS = 22;
    public static final String cmdStringEQOSRDPS = "3GSMEQOSRDPG";
    public static final int cmdIntegerEQOSRDPT = 23;
    public static final String cmdStringEQOSRDPT = cmdStringCGSCRDPT;
    public static final int cmdIntegerCGCMODS = 24;
    public static final String cmdStringCGCMODS = "3GSMCGCMODS ";
    public static final int cmdIntegerCGCMODT = 25;
    public static final String cmdStringCGCMODT = cmdStringCGSCRDPT;
    public static final int cmdIntegerCGEREPS = 26;
    public static final String cmdStringCGEREPS = "3GSMCGEREPS ";
    public static final int cmdIntegerCGEREPG = 27;
    public static final String cmdStringCGEREPG = "3GSMCGEREPG ";
    /**
     * With these bases, getProfileId(2) is 1002 and getProfileId(4) is 3001.
     */
    public static final int mBaseProfileId = 1000;
    public static final int mBaseSecondaryProfileId = 2997;
    public static final int mMaxCid = 3;
    public static final int mMaxSecCid = 6;
    public static String mSupportPDPType = "X.25,IP,IPV6,OSPIH,PPP,IPV4V6";
    public static String[] mAPNs = new String[]{null, null, null};
    public static String[] mIfNames = new String[]{null, null, null, null, null, null};

    public static String parseResponse(String cmd, int paraNum, String[] response) {
        StringBuffer rsp = new StringBuffer();
        ArrayList<String> rsps = new ArrayList<String>();
        String padding = "\r\n\r\n";
        String comma = ",";
        String colon = ": ";
        // Fields are grouped into records of paraNum entries; integer division drops any trailing
        // partial record, so 7 fields with paraNum 3 give two records.
        int rspLen = response.length / paraNum;
        int i = 0;
        AtCommandLogUtil.loge(TAG, "The rsp is related to " + cmd + "#");
        for (String rp : response) {
            AtCommandLogUtil.logd(TAG, "The rsp is: " + rp + "#");
        }
        while (true) {
            // Each record becomes one comma-joined line; i indexes the record and i * paraNum + j
            // the field, and the loop leaves through the return once every record is built.
            if (i < rspLen) {
                for (int j = 0; j < paraNum; ++j) {
                    switch (j) {
                        case 0:
                            // The first field is a profile id converted back to a CID, except for
                            // +CGEREP, whose first field is copied as is.
                            if (cmd.equals("+CGEREP")) {
                                rsp.append(response[i * paraNum + j] + comma);
                            } else {
                                rsp.append(getCid(Integer.parseInt(response[i * paraNum + j])) + comma);
                            }
                            break;
                        case 1:
                            // Only for these two commands is the second field also a profile id;
                            // for other commands case 1 falls through to the quoting rule of cases
                            // 2 and 3.
                            if (cmd.equals("+CGDSCONT") || cmd.equals("+CGSCONTRDP")) {
                                rsp.append(getCid(Integer.parseInt(response[i * paraNum + j])) + comma);
                                break;
                            }
                        case 2:
                        case 3:
                            // For +CGDCONT with paraNum 3 and fields 1001, IP, apn this gives
                            // 1,"IP","apn".
                            if (cmd.equals("+CGDCONT")) {
                                rsp.append("\"" + response[i * paraNum + j] + "\"" + comma);
                                break;
                            }
                            rsp.append(response[i * paraNum + j] + comma);
                            break;
                        case 8:
                        case 9:
                           // Fields 8 and 9 are quoted only for +CGEQREQ and +CGEQMIN; otherwise
                           // they fall to the default plain copy.
                           if (cmd.equals("+CGEQREQ") || cmd.equals("+CGEQMIN")) {
                                rsp.append("\"" + response[i * paraNum + j] + "\"" + comma);
                                break;
                            }
                        default:
                            rsp.append(response[i * paraNum + j] + comma);
                    }
                }
                // Drops the trailing comma, then empties the buffer so the next record can reuse
                // it.
                rsp.deleteCharAt(rsp.length() - 1);
                rsps.add(rsp.toString());
                rsp.delete(0, rsp.length());
                ++i;
                continue;
            }
            // Each line gets the command prefix and is followed by CR LF CR LF; the separator
            // after the last line is then removed, so records end up separated by one blank line.
            // With no whole record the response is empty.
            for (String line : rsps) {
                rsp.append(cmd + colon + line + padding);
            }
            if (rsp.length() > 0) rsp.delete(rsp.length() - padding.length(), rsp.length());
            return rsp.toString();
        }
    }

    public static String parseCidList(String cmd, String[] response) {
        /*
        * Type 0 accepts every CID without checking.
        */
        return parseTestResponse(cmd, response, 0);
    }

    public static String parseSecCidList(String cmd, String[] response) {
        // mMaxCid - 1 is 2, which selects the secondary-CID check in parseTestResponse.
        return parseTestResponse(cmd, response, mMaxCid -1);
    }

    /**
     * Builds cmd: (a,b,...) from profile ids, keeping only CIDs that pass the chosen check; with
     * no entries, or none passing, the list is (). For type 2 and profile ids 3001 and 1001 the
     * CIDs are 4 and 1, and only 4 is kept, giving (4).
     */
    public static String parseTestResponse(String cmd, String[] response, int type) {
        int len = 0;
        String comma = ",";
        String colon  = ": ";
        String left = "(";
        String right = ")";
        StringBuffer rsp =  new StringBuffer();
        int numOfCid = response.length;
        boolean valid = false;
        int cid = 0;

        rsp.append(cmd + colon);
        if (numOfCid == 0) {
            rsp.append(left + right);
        } else {
            rsp.append(left); // add "("
            for (int i = 0; i < numOfCid; i++) {
                cid = getCid(Integer.parseInt(response[i]));

                switch (type) {
                // 0: no check, 1: primary CID check, 2: secondary CID check
                case 0:
                    valid = true;
                    break;
                case 1:
                    valid = isCidValid(cid);
                    break;
                case 2:
                    valid = isSecCidValid(cid);
                    break;
                default:
                    valid = false;
                    break;
                }

                if (valid) {
                    rsp.append(cid + comma);
                    len++;
                }
            }

            // delete the last comma
            if (len > 0) rsp.deleteCharAt(rsp.length() - 1);
            rsp.append(right);  // add ")"
        }
        return rsp.toString();
    }

    /**
     * Secondary CIDs run from 4 to 6, while isCidValid accepts primary CIDs from 1 to 3.
     */
    public static boolean isSecCidValid(int cid) {
        return ((cid > mMaxCid) && (cid <= mMaxSecCid));
    }

    public static boolean isCidValid(int cid) {
        return ((cid > 0) && (cid <= mMaxCid));
    }

    public static int getProfileId(int cid) {
    	// CIDs up to 3 map to cid + 1000 and larger CIDs to cid + 2997; no range check is made, so
    	// 0 gives 1000.
    	return (cid <= mMaxCid) ? (cid + mBaseProfileId) : (cid + mBaseSecondaryProfileId);
    }

    public static int getCid(int profileId) {
        // Below 1000 the id is logged and 0 is returned; above 2997 it is treated as secondary, so
        // 3001 gives 4; otherwise 1002 gives 2.
        if (profileId < mBaseProfileId) {
            AtCommandLogUtil.loge(TAG, "Invalid profileId:" + profileId);
            return 0;
        } else if (profileId > mBaseSecondaryProfileId) {
            AtCommandLogUtil.loge(TAG, "Secondary profileId:" + profileId);
            return (profileId - mBaseSecondaryProfileId);
        } else {
            return (profileId - mBaseProfileId);
        }
    }

    public static boolean requestOemCommands(ModemBase modembase, int seqId, ArrayList<String> paras) {
        boolean retVal = true;
        // Returns false without sending when no modem is given, and also when the request throws;
        // true only means the request was handed over.
        if (modembase == null) {
            AtCommandLogUtil.loge(TAG, "The modembase shouldn't be null.");
            return false;
        }

        for (String para : paras) {
            if (para != null) AtCommandLogUtil.logd(TAG, "The para is: " + para + "#");
            else AtCommandLogUtil.logd(TAG, "The para is null.");
        }

        try {
            // toArray fills the passed array when it is large enough, so an empty list yields a
            // one-element array holding null.
            modembase.networkService.requestOemStrings(seqId, paras.toArray(new String[1]));
        } catch (Exception e) {
            retVal = false;
            AtCommandLogUtil.loge(TAG, "failed to requestOemStrings with id:" + seqId
                    + " and paras:" + paras.toString() , e);
        }
        return retVal;
    }

    public static String getAPNfromCid(int cid) {
        // Only CIDs 1 to 3 return a table entry, at index cid - 1; any other CID gives null.
        return (!isCidValid(cid)) ? null : mAPNs[cid - 1];
    }

    public static String getIfNamefromCid(int cid) {
        // Same rule as getAPNfromCid, so this method reads only the first three of the six slots.
        return (!isCidValid(cid)) ? null : mIfNames[cid - 1];
    }
}
