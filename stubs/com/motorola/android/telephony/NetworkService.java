/*
 * Stand-in for the radio behind the OEM string requests of the AT command framework's platform.
 * fields[0] is the request's tag. A set (a tag that ends in S) stores the other fields as one
 * record of its command, replacing the record with the same profile id (a first field below 1000
 * is none: such a command keeps a single record); a read (a tag that ends in G) answers the
 * records of its set in profile order. The dynamic-parameter reads answer from the records of
 * the command that defines them, the profile id list from the defined contexts, and 3GSMCGACT
 * brings a context's link up or down. Every answer goes, on the main looper, to every callback
 * registered with the TelephonyAtCmdService; a set is answered with no data, and a request it
 * cannot serve with error -1.
 */
package com.motorola.android.telephony;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.motorola.atcmd.base.AtCommandLogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class NetworkService {
    private static final String TAG = "ATCMD";

    private final TelephonyAtCmdService mAtCmdService;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /** command (the tag without its last letter) to profile id to record */
    private final Map<String, TreeMap<String, String[]>> mRecords = new HashMap<String, TreeMap<String, String[]>>();

    public NetworkService(TelephonyAtCmdService atCmdService) {
        mAtCmdService = atCmdService;
    }

    public void requestOemStrings(final int id, String[] fields) throws RemoteException {
        String[] answer;
        int result = 0;
        try {
            answer = answer(fields);
        } catch (IllegalArgumentException e) {
            answer = null;
            result = -1;
        }
        final String[] response = answer;
        final int error = result;
        AtCommandLogUtil.logd(TAG, "radio stand-in: " + id + " " + Arrays.toString(fields) + " answers "
                + (error == 0 ? Arrays.toString(response) : "error"));
        mMainHandler.post(new Runnable() {
            public void run() {
                for (AtCmdCallbackListener callback : mAtCmdService.getCallbacks()) {
                    callback.onRequestOemStringComplete(id, error, response);
                }
            }
        });
    }

    /** An unsolicited raw message of the network side. */
    public void sendUnsolicitedOemRaw(final byte[] message) {
        mMainHandler.post(new Runnable() {
            public void run() {
                for (AtCmdCallbackListener callback : mAtCmdService.getCallbacks()) {
                    callback.onUnsolicitedOemRaw(message);
                }
            }
        });
    }

    /** The answer's data (null for a set), or IllegalArgumentException for a request it cannot serve. */
    private synchronized String[] answer(String[] fields) {
        String tag = (fields[0] == null) ? "" : fields[0].trim();
        String[] args = new String[fields.length - 1];
        for (int i = 0; i < args.length; i++) {
            args[i] = (fields[i + 1] == null) ? "" : fields[i + 1];
        }
        if (tag.equals("3GSMCGACT")) {
            return activate(args);
        } else if (tag.equals("3GSMCGSCRDPT")) {
            List<String> ids = new ArrayList<String>(records("3GSMCGDCONT").keySet());
            ids.addAll(records("3GSMCGDSCNT").keySet());
            return ids.toArray(new String[0]);
        } else if (tag.equals("3GSMCGSCRDPG")) {
            return dynamic("3GSMCGDSCNT", args, 4);
        } else if (tag.equals("3GSMCGTFRDPG")) {
            return dynamic("3GSMCGTFT", args, 12);
        } else if (tag.equals("3GSMEQOSRDPG")) {
            return dynamic("3GSMCGEQOS", args, 6);
        } else if (tag.equals("3GSMCGATTG") && records("3GSMCGATT").isEmpty()) {
            return new String[] { "0" };
        } else if (tag.endsWith("S") && args.length > 0) {
            records(tag.substring(0, tag.length() - 1)).put(isProfileId(args[0]) ? args[0] : "", args);
            return null;
        } else if (tag.endsWith("G")) {
            return dynamic(tag.substring(0, tag.length() - 1), new String[0], 0);
        }
        throw new IllegalArgumentException(tag);
    }

    private TreeMap<String, String[]> records(String command) {
        if (!mRecords.containsKey(command)) {
            mRecords.put(command, new TreeMap<String, String[]>());
        }
        return mRecords.get(command);
    }

    /** The records of the profile id in args[0], or all; each cut or padded with 0 to size fields. */
    private String[] dynamic(String command, String[] args, int size) {
        List<String> response = new ArrayList<String>();
        for (Map.Entry<String, String[]> record : records(command).entrySet()) {
            if (args.length > 0 && !args[0].isEmpty() && !args[0].equals(record.getKey())) {
                continue;
            }
            String[] fields = (size == 0) ? record.getValue() : Arrays.copyOf(record.getValue(), size);
            for (String field : fields) {
                response.add((field == null) ? "0" : field);
            }
        }
        return response.toArray(new String[0]);
    }

    /** args: 1 or 0, then the profile id. */
    private String[] activate(String[] args) {
        if (args.length < 2 || !isProfileId(args[1]) || !args[0].matches("[01]")) {
            throw new IllegalArgumentException("3GSMCGACT " + Arrays.toString(args));
        }
        if (args[0].equals("0")) {
            return new String[] { args[1] };
        }
        int n = Integer.parseInt(args[1]) % 1000;
        return new String[] { args[1], "rmnet" + (n - 1), "10.64.0." + n, "10.64.1.1", "10.64.1.2" };
    }

    private static boolean isProfileId(String field) {
        return field.matches("[0-9]{4}") && Integer.parseInt(field) >= 1000;
    }
}
