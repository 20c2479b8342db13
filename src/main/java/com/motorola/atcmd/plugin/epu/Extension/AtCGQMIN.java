/*
 * Passes +CGQMIN read and set commands to the modem as plain AT strings through
 * PsdAtManager.sendAtCommand, and answers the test command from a fixed string. The constructor
 * registers the command with the parser directly, with no dependency tracking.
 */
package com.motorola.atcmd.plugin.epu.Extension;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.ModemBase;
import com.motorola.atcmd.plugin.epu.psd.PsdAtManager;

public class AtCGQMIN extends AtCommandHandler {

    private final static String mName = "+CGQMIN";

    public AtCGQMIN(ModemBase mb) {
        super(mb);
        modembase.getAtParser().register(mName, this);
    }

    /**
     * The read command.
     */
    public AtCommandResult handleReadCommand() {
        String c = "AT+CGQMIN?";

        return PsdAtManager.sendAtCommand(modembase, c);
    }

    /**
     * The set command. Forwards the parameters parsed by the ATParser to the
     * modem.
     */
    public AtCommandResult handleSetCommand(Object[] args) {
        return forwardSetCommand(modembase, "AT+CGQMIN=", args);
    }

    /**
     * Also forwards the +CNMA set command.
     */
    static AtCommandResult forwardSetCommand(ModemBase modembase, String command, Object[] args) {
        if (args == null) {
            return new AtCommandResult(4);
        }
        StringBuilder c = new StringBuilder(command);
        // Rebuilds the arguments as a comma-separated list: Integer values are written and an
        // empty argument leaves its slot blank, so {1, "", 3} becomes "AT+CGQMIN=1,,3". A null or
        // any other value returns result 4.
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                c.append(',');
            }
            Object arg = args[i];
            if (arg instanceof Integer) {
                c.append(((Integer) arg).intValue());
            } else if (arg == null || arg.toString().length() != 0) {
                return new AtCommandResult(4);
            }
        }

        return PsdAtManager.sendAtCommand(modembase, c.toString());
    }

    /**
     * The test command.
     */
    public AtCommandResult handleTestCommand() {
        return new AtCommandResult(
                "+CGQMIN: \"IP\",(0-3),(0-4),(0-5),(0-9),(0-18,31)");
    }
}
