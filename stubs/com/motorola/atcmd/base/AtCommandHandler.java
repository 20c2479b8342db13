/*
 * Stand-in for the AT command framework's handler base class. The framework builds each handler
 * with the ModemBase of its DTE port; the AtParser calls the form the DTE typed. A form the
 * handler does not override answers ERROR. mArgRegularExpr, when set, is the pattern the text
 * after "=" must match before handleSetCommand is called.
 */
package com.motorola.atcmd.base;

public class AtCommandHandler {
    protected ModemBase modembase;
    protected String mArgRegularExpr = null;

    public AtCommandHandler(ModemBase modembase) {
        this.modembase = modembase;
    }

    /** A basic command such as D: args is the rest of the line after the command letter. */
    public AtCommandResult handleBasicCommand(String args) {
        return new AtCommandResult(4);
    }

    public AtCommandResult handleActionCommand() {
        return new AtCommandResult(4);
    }

    public AtCommandResult handleReadCommand() {
        return new AtCommandResult(4);
    }

    public AtCommandResult handleSetCommand(Object[] args) {
        return new AtCommandResult(4);
    }

    public AtCommandResult handleTestCommand() {
        return new AtCommandResult(4);
    }

    /** Called when the framework unloads the plug-in. */
    public void cleanUp() {
    }
}
