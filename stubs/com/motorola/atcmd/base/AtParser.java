/*
 * Stand-in for the AT command framework's parser of one DTE port. Handlers register under their
 * command name: a letter for a basic command ("D"), "+NAME" for an extended one. process takes a
 * command line as the DTE types it, calls the handler's form and sends its answer to the DTE:
 * after "AT", a basic command gets the rest of the line through handleBasicCommand; an extended
 * one is "=?" test, "?" read, "=a,b,..." set or, with nothing after the name, the action.
 * Set arguments split at the commas outside quotes; a decimal integer becomes an Integer, any
 * other text stays the String as typed, quotes included, and an empty one is "".
 */
package com.motorola.atcmd.base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AtParser {
    private static final String TAG = "ATCMD";
    /** Groups: 1 extended name, 2 its form, 3 set arguments; 4 basic letter, 5 the rest. */
    private static final Pattern LINE = Pattern.compile(
            "AT(?:(\\+[A-Z0-9]+)(=\\?|\\?|=(.*))?|([A-Z])(.*))?", Pattern.CASE_INSENSITIVE);

    private final ModemBase mModem;
    private final Map<String, AtCommandHandler> mHandlers = new HashMap<String, AtCommandHandler>();

    AtParser(ModemBase modem) {
        mModem = modem;
    }

    public synchronized void register(String name, AtCommandHandler handler) {
        mHandlers.put(name, handler);
    }

    public synchronized void unregister(String name) {
        mHandlers.remove(name);
    }

    public void process(String line) {
        AtCommandLogUtil.logd(TAG, "DTE typed " + line);
        mModem.sendAtCommandResult(dispatch(line.trim()));
    }

    private AtCommandResult dispatch(String line) {
        Matcher m = LINE.matcher(line);
        if (!m.matches()) {
            return new AtCommandResult(4);
        }
        String name = (m.group(1) != null) ? m.group(1) : m.group(4);
        if (name == null) {
            return new AtCommandResult(0);
        }
        AtCommandHandler handler;
        synchronized (this) {
            handler = mHandlers.get(name.toUpperCase(Locale.ROOT));
        }
        if (handler == null) {
            return new AtCommandResult(4);
        }
        if (m.group(4) != null) {
            return handler.handleBasicCommand(m.group(5));
        }
        String form = m.group(2);
        if (form == null) {
            return handler.handleActionCommand();
        } else if (form.equals("=?")) {
            return handler.handleTestCommand();
        } else if (form.equals("?")) {
            return handler.handleReadCommand();
        }
        String args = m.group(3);
        if (handler.mArgRegularExpr != null && !args.matches(handler.mArgRegularExpr)) {
            return new AtCommandResult(4);
        }
        return handler.handleSetCommand(splitArgs(args));
    }

    private static Object[] splitArgs(String args) {
        List<Object> list = new ArrayList<Object>();
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i <= args.length() && !args.isEmpty(); i++) {
            if (i == args.length() || (args.charAt(i) == ',' && !quoted)) {
                String arg = args.substring(start, i);
                try {
                    list.add(arg.matches("[0-9]+") ? Integer.valueOf(arg) : arg);
                } catch (NumberFormatException e) {
                    list.add(arg); // beyond the range of an int
                }
                start = i + 1;
            } else if (args.charAt(i) == '"') {
                quoted = !quoted;
            }
        }
        return list.toArray();
    }
}
