/*
 * The commands that go to the CModem on /dev/modem, played by the AtDevice stand-in, and what the
 * CModem sends back through PsdAtManager.processResponse.
 */
package com.motorola.atcmd.plugin.epu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.motorola.atcmd.base.AtDevice;
import com.motorola.atcmd.base.AtSmsUtil;
import com.motorola.atcmd.base.ModemBase;
import com.motorola.atcmd.plugin.epu.psd.PsdAtManager;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

public class CModemTest extends PluginTestBase {
    private static final String RECEIVED = "CModem stand-in received ";
    /**
     * A text-mode cell broadcast as the CModem sends it: the +CBM header line, then the text line,
     * each framed by CR LF.
     */
    private static final String CBM_TEXT = "\r\n+CBM: 1,50,0,1,1\r\nHello\r\n";
    /** Serial number 1, message id 50, DCS 0, page 1 of 1, then Hello padded with CR, packed. */
    private static final String CBM_PDU = "000100320011C8329BFD6E341A8D46A3D168341A8D46A3D168341A8D46A3D168"
            + "341A8D46A3D168341A8D46A3D168341A8D46A3D168341A8D46A3D168341A8D46A3D168341A8D46A3D168"
            + "341A8D46A3D168341A8D46A3D100";

    @Before
    public void setUp() throws Exception {
        // useCModem must come before start, because start reads the plug-in's map and builds the
        // handlers, and MotoAtCmdEpuPluginTest shows the CModem commands drop out of the map once
        // /dev/modem is gone.
        useCModem();
        session.start();
    }

    /** PsdAtManager's private static field of that name. */
    private static Field psdAtManagerField(String name) throws Exception {
        // getDeclaredField also finds private fields, but setAccessible is still needed before get
        // or set works on one; the tests pass null as the object because the fields are static.
        Field field = PsdAtManager.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @Test
    public void cmeeSetsTheShareDataAndTellsTheCModem() throws Exception {
        // CMEE=1 is both kept in the modem's share data and forwarded; getShareData is given a
        // default of 0, so reading 1 proves the value was stored.
        assertEquals(OK, run("AT+CMEE=1"));
        assertEquals(ok("+CMEE: 1"), run("AT+CMEE?"));
        assertEquals(1, session.modem.getShareData(ModemBase.ShareDataKey.KEY_CMEE, 0));
        assertEquals(1, logged(RECEIVED + "AT+CMEE=1").size());
        assertEquals(ERROR, now("AT+CMEE=3"));
        assertEquals(OK, run("AT+CMEE="));
        // The default here is 1, so the 0 read back shows that the empty set on the line above
        // stored 0 rather than leaving the value unset.
        assertEquals(0, session.modem.getShareData(ModemBase.ShareDataKey.KEY_CMEE, 1));
    }

    @Test
    public void cgqminIsForwardedAndItsAnswerRelayed() throws Exception {
        // The empty middle argument stays a blank slot, so 1,,3 reaches the CModem unchanged.
        assertEquals(OK, run("AT+CGQMIN=1,,3"));
        assertEquals(Arrays.asList(RECEIVED + "AT+CGQMIN=1,,3"), logged(RECEIVED));
        // A quoted argument is not an Integer, so it is refused before forwarding and the received
        // count stays at one.
        assertEquals(ERROR, now("AT+CGQMIN=1,\"3\""));
        assertEquals(1, logged(RECEIVED).size());
    }

    @Test
    public void cscbIsCheckedAndForwardedAndBroadcastsReachTheDte() throws Exception {
        assertEquals(OK, run("AT+CSCB=1,\"0-5,50\""));
        // The forwarded set gains a third, empty quoted argument that the DTE never typed.
        assertEquals(Arrays.asList(RECEIVED + "AT+CSCB=1,\"0-5,50\",\"\""), logged(RECEIVED));
        // With CMEE at 1, a refused +CSCB answers +CMS ERROR: 500; a non-numeric id in the range
        // and mode 2 are both refused before anything is forwarded.
        session.modem.setShareData(ModemBase.ShareDataKey.KEY_CMEE, 1);
        assertEquals("\r\n+CMS ERROR: 500\r\n", now("AT+CSCB=1,\"0-5,x\""));
        assertEquals("\r\n+CMS ERROR: 500\r\n", now("AT+CSCB=2"));
        assertEquals(1, logged(RECEIVED).size());

        // modemSends plays an unsolicited line from the CModem; settle waits for the reader thread
        // to pass it on before the DTE output is taken.
        AtDevice.modemSends(CBM_TEXT);
        session.settle();
        // With SMS format 0 the text broadcast goes out as +CBM with length 88, which is CBM_PDU's
        // 176 hex digits counted as octets, followed by the PDU.
        assertEquals("+CBM: 88\r\n" + CBM_PDU + "\r\n", session.modem.takeDteOutput());
        // In format 1 the broadcast is relayed exactly as the CModem sent it; AtSmsUtil is a
        // shared instance, so the finally block puts 0 back for the tests that follow.
        AtSmsUtil.getInstance().setSmsFormatType(1);
        try {
            AtDevice.modemSends(CBM_TEXT);
            session.settle();
            assertEquals(CBM_TEXT, session.modem.takeDteOutput());
        } finally {
            AtSmsUtil.getInstance().setSmsFormatType(0);
        }
    }

    @Test
    public void cnmiTakesTheCModemsAnswer() throws Exception {
        // OK comes only once the CModem has answered the forwarded AT+CNMI, and the read then
        // shows the settings that were stored.
        assertEquals(OK, run("AT+CNMI=2,1,0,0,0"));
        assertEquals(1, logged(RECEIVED + "AT+CNMI=2,1,0,0,0").size());
        assertEquals(ok("+CNMI: 2,1,0,0,0"), run("AT+CNMI?"));
        // The empty first argument keeps the stored mode 2, so only mt changes, to 2.
        assertEquals(OK, run("AT+CNMI=,2"));
        assertEquals(ok("+CNMI: 2,2,0,0,0"), run("AT+CNMI?"));

        AtDevice.sModemAnswer = "\r\nERROR\r\n";
        assertEquals(ERROR, run("AT+CNMI=1,0,0,0,0"));
        assertEquals(ok("+CNMI: 2,2,0,0,0"), run("AT+CNMI?"));
        // A quoted argument is not an Integer, and a sixth argument comes after bfr;
        // handleSetCommand refuses both without asking the CModem.
        assertEquals(ERROR, now("AT+CNMI=\"1\""));
        assertEquals(ERROR, now("AT+CNMI=1,0,0,0,0,0"));
    }

    @Test
    public void cnmiAnswersErrorWhileTheCModemCannotBeOpened() throws Exception {
        // Forwarding AT+CNMA first leaves a CModem in PsdAtManager's sCModem, whose tty is then
        // closed through reflection.
        assertEquals(OK, run("AT+CNMA"));
        ((CModem) psdAtManagerField("sCModem").get(null)).closeTTY();
        File aside = new File("/dev/modem.aside");
        // With the device renamed the CModem cannot be opened, so +CNMI answers ERROR; the finally
        // block restores /dev/modem for the next line and for later tests.
        assertTrue(CMODEM.renameTo(aside));
        try {
            assertEquals(ERROR, run("AT+CNMI=2,1,0,0,0"));
        } finally {
            assertTrue(aside.renameTo(CMODEM));
        }
        // With /dev/modem back in place, the same set succeeds again.
        assertEquals(OK, run("AT+CNMI=2,1,0,0,0"));
    }

    @Test
    public void cnmaIsForwarded() throws Exception {
        assertEquals(OK, run("AT+CNMA"));
        assertEquals(OK, run("AT+CNMA=0"));
        // Both the action form and the set form reach the CModem exactly as typed.
        assertEquals(Arrays.asList(RECEIVED + "AT+CNMA", RECEIVED + "AT+CNMA=0"), logged(RECEIVED));
    }

    @Test
    public void internalRequestsReachTheCModem() throws Exception {
        PsdAtManager.sendActReq("user", "pass");
        session.settle();
        PsdAtManager.sendDeactReq();
        session.settle();
        PsdAtManager.getAddrInfo();
        session.settle();
        // The user name and password of sendActReq go out unquoted in AT+CGTAUP.
        assertEquals(Arrays.asList(RECEIVED + "AT+CGTAUP=1,0,user,pass", RECEIVED + "AT+CGACT=0,1",
                RECEIVED + "AT+CGPADDR=1"), logged(RECEIVED));
        // None of these requests writes anything to the DTE.
        assertTrue(session.modem.takeDteOutput().isEmpty());
    }

    @Test
    public void unsolicitedResultsGoToTheModemThatForwardedACommand() throws Exception {
        String cmti = "\r\n+CMTI: \"SM\",1\r\n";
        // With PsdAtManager's mb set to null, a +CMTI from the CModem produces no DTE output, even
        // after a successful +CNMI.
        psdAtManagerField("mb").set(null, null);
        assertEquals(OK, run("AT+CNMI=2,1,0,0,0"));
        AtDevice.modemSends(cmti);
        session.settle();
        assertEquals("", session.modem.takeDteOutput());

        // After AT+CNMA is forwarded and getAddrInfo is called, the same +CMTI is relayed
        // unchanged to the DTE.
        assertEquals(OK, run("AT+CNMA"));
        PsdAtManager.getAddrInfo();
        session.settle();
        AtDevice.modemSends(cmti);
        session.settle();
        assertEquals(cmti, session.modem.takeDteOutput());
    }
}
