/*
 * Shared by the tests: each test drives the plug-in through an AtSession, the example's framework
 * part, and unloads it afterwards. useCModem gives the test the CModem on /dev/modem.
 */
package com.motorola.atcmd.plugin.epu;

import com.motorola.atcmd.base.AtDevice;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public abstract class PluginTestBase {
    protected static final File CMODEM = new File("/dev/modem");

    protected final AtSession session = new AtSession();
    protected boolean createdCModem = false;

    /** Creates an empty /dev/modem where it is missing; tearDown removes what it created. */
    protected void useCModem() throws Exception {
        createdCModem = CMODEM.createNewFile();
    }

    @After
    public void tearDown() throws Exception {
        session.stop();
        AtDevice.sModemAnswer = "\r\nOK\r\n";
        if (createdCModem) {
            CMODEM.delete();
        }
    }

    protected String run(String line) throws InterruptedException {
        return session.run(line);
    }

    /** For an answer given at once: no waiting. */
    protected String now(String line) {
        session.modem.getAtParser().process(line);
        return session.modem.takeDteOutput();
    }

    /** The DTE text of response lines followed by OK. */
    protected static String ok(String... lines) {
        StringBuilder text = new StringBuilder();
        for (String line : lines) {
            text.append("\r\n").append(line).append("\r\n");
        }
        return text + "\r\nOK\r\n";
    }

    protected static final String OK = "\r\nOK\r\n";
    protected static final String ERROR = "\r\nERROR\r\n";

    /** The logged messages that contain part. */
    protected static List<String> logged(String part) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ATCMD")) {
            if (item.msg.contains(part)) {
                messages.add(item.msg);
            }
        }
        return messages;
    }
}
