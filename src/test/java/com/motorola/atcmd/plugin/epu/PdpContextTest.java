/*
 * The packet-domain context commands, each typed at the DTE as the framework hands it on, with
 * the answers the radio stand-in gives through the OEM callbacks.
 */
package com.motorola.atcmd.plugin.epu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.motorola.atcmd.base.ModemBase;

import org.junit.Before;
import org.junit.Test;

public class PdpContextTest extends PluginTestBase {

    @Before
    public void setUp() throws Exception {
        session.start();
    }

    /** An unsolicited raw message: message id and payload length little-endian, then the payload. */
    static byte[] raw(int msgId, int... payload) {
        byte[] message = new byte[8 + payload.length];
        for (int i = 0; i < 4; i++) {
            // Shifting by 8 * i and casting keeps byte i, lowest first, which gives the
            // little-endian order.
            message[i] = (byte) (msgId >> (8 * i));
            message[4 + i] = (byte) (payload.length >> (8 * i));
        }
        for (int i = 0; i < payload.length; i++) {
            message[8 + i] = (byte) payload[i];
        }
        return message;
    }

    /** The network's deactivation of profile 1001, cid 1. */
    static final byte[] CID1_DEACTIVATED = raw(16780544, 0xE9, 0x03);

    @Test
    public void cgdcontDefinesAContextAndReadsItBack() throws Exception {
        // Before any context is defined, the read answers with no lines.
        assertEquals(ok(""), run("AT+CGDCONT?"));
        assertEquals(OK, run("AT+CGDCONT=1,\"IP\",\"internet\""));
        // The read shows the three arguments given, followed by an empty address and two empty
        // compression fields.
        assertEquals(ok("+CGDCONT: 1,\"IP\",\"internet\",\"\",,"), run("AT+CGDCONT?"));
        // The test answer offers cids 1 to 3, the IP type only, and compression values of 0.
        assertEquals(ok("+CGDCONT: (1-3),(\"IP\"),,,0,0"), now("AT+CGDCONT=?"));
    }

    @Test
    public void cgdcontRefusesASecondaryCidAnUnknownTypeAndCompression() throws Exception {
        // cid 4, a type other than IP, and a 1 in either compression place are each refused.
        assertEquals(ERROR, now("AT+CGDCONT=4,\"IP\",\"internet\""));
        assertEquals(ERROR, now("AT+CGDCONT=1,\"X.26\",\"internet\""));
        assertEquals(ERROR, now("AT+CGDCONT=1,\"IP\",\"internet\",\"\",1"));
        assertEquals(ERROR, now("AT+CGDCONT=1,\"IP\",\"internet\",\"\",0,1"));
    }

    @Test
    public void cgactActivatesAndDeactivatesAContext() throws Exception {
        run("AT+CGDCONT=1,\"IP\",\"internet\"");
        // A defined context reads as state 0 until it is activated.
        assertEquals(ok("+CGACT: 1,0"), run("AT+CGACT?"));
        assertEquals(OK, run("AT+CGACT=1,1"));
        assertEquals(ok("+CGACT: 1,1"), run("AT+CGACT?"));
        assertEquals(OK, run("AT+CGACT=0,1"));
        assertEquals(ok("+CGACT: 1,0"), run("AT+CGACT?"));
        // State 2 and cid 7 are both refused.
        assertEquals(ERROR, now("AT+CGACT=2,1"));
        assertEquals(ERROR, now("AT+CGACT=1,7"));
    }

    @Test
    public void cgactRefusesASecondSetWhileOneIsPending() throws Exception {
        // With CMEE 1 the refusal comes as +CME ERROR: 3; process is called without settle, so the
        // first activation is still waiting for the radio when the second arrives, and settle then
        // lets the first finish with OK.
        session.modem.setShareData(ModemBase.ShareDataKey.KEY_CMEE, 1);
        session.modem.getAtParser().process("AT+CGACT=1,1");
        assertEquals("\r\n+CME ERROR: 3\r\n", now("AT+CGACT=1,2"));
        session.settle();
        assertEquals(OK, session.modem.takeDteOutput());
    }

    @Test
    public void networkDeactivationMarksTheContextDown() throws Exception {
        run("AT+CGDCONT=1,\"IP\",\"internet\"");
        run("AT+CGACT=1,1");
        session.radio.sendUnsolicitedOemRaw(CID1_DEACTIVATED);
        // An unsolicited deactivation from the network alone makes the read show cid 1 as down.
        session.settle();
        assertEquals(ok("+CGACT: 1,0"), run("AT+CGACT?"));
    }

    @Test
    public void cgattSetsAndReadsTheAttachState() throws Exception {
        assertEquals(OK, run("AT+CGATT=1"));
        assertEquals(ok("+CGATT: 1"), run("AT+CGATT?"));
        assertEquals(ERROR, now("AT+CGATT=2"));
    }

    @Test
    public void cgdscontDefinesASecondaryContext() throws Exception {
        // Secondary cid 4 on primary cid 1 is accepted; leaving out the last three arguments reads
        // back as empty fields, while cid 1, primary 4 or a 5 in the fourth place are refused.
        assertEquals(OK, run("AT+CGDSCONT=4,1,0,0,0"));
        assertEquals(ok("+CGDSCONT: 4,1,0,0,0"), run("AT+CGDSCONT?"));
        run("AT+CGDSCONT=4,1");
        assertEquals(ok("+CGDSCONT: 4,1,,,"), run("AT+CGDSCONT?"));
        assertEquals(ERROR, now("AT+CGDSCONT=1,1"));
        assertEquals(ERROR, now("AT+CGDSCONT=4,4"));
        assertEquals(ERROR, now("AT+CGDSCONT=4,1,0,5"));
    }

    @Test
    public void cgcmodModifiesOnlySecondaryContexts() throws Exception {
        run("AT+CGDCONT=1,\"IP\",\"internet\"");
        run("AT+CGDSCONT=4,1,0,0,0");
        // The test answer lists only the secondary cid 4, not the primary 1.
        assertEquals(OK, run("AT+CGCMOD=4"));
        assertEquals(ok("+CGCMOD: (4)"), run("AT+CGCMOD=?"));
        // A primary cid and an extra argument of 5 are both refused.
        assertEquals(ERROR, now("AT+CGCMOD=1"));
        assertEquals(ERROR, now("AT+CGCMOD=4,5"));
    }

    @Test
    public void cgerepSetsReportingAndReportsTheNetworkEvents() throws Exception {
        assertEquals(OK, run("AT+CGEREP=2,1"));
        assertEquals(ok("+CGEREP: 2,1"), run("AT+CGEREP?"));
        // Setting only the mode leaves the second field empty in the read, rather than keeping the
        // previous 1.
        run("AT+CGEREP=1");
        assertEquals(ok("+CGEREP: 1,"), run("AT+CGEREP?"));
        assertEquals(ERROR, now("AT+CGEREP=3"));

        // Five unsolicited messages reach the radio; the checks below find four +CGEV events, so
        // the last message, which repeats the previous id with one payload byte fewer, produces
        // none.
        session.radio.sendUnsolicitedOemRaw(raw(33558017, 0xE9, 0x03));
        session.radio.sendUnsolicitedOemRaw(raw(50335233, 4, 0));
        session.radio.sendUnsolicitedOemRaw(raw(67112449, 0xE9, 0x03, 0xB9, 0x0B, 1));
        session.radio.sendUnsolicitedOemRaw(raw(83889665, 0xB9, 0x0B, 2, 0));
        session.radio.sendUnsolicitedOemRaw(raw(83889665, 0xB9, 0x0B, 2));
        session.settle();
        String events = session.modem.takeDteOutput();
        String[] expected = { "+CGEV: NW PDN DEACT 1", "+CGEV: NW ACT 4,0", "+CGEV: NW DEACT 1,4,1",
                "+CGEV: NW MODIFY 4,2,0" };
        int at = 0;
        for (String event : expected) {
            // Each search starts where the previous event was found, so the events must appear in
            // the listed order.
            at = events.indexOf("\r\n" + event + "\r\n", at);
            assertTrue(event + " in " + events, at >= 0);
        }
        // Splitting on +CGEV gives one piece more than the number of occurrences, here 5 pieces
        // for 4 events, which proves there is no fifth event.
        assertEquals(expected.length, events.split("\\+CGEV").length - 1);
    }

    @Test
    public void callbacksAnswerErrorWhenTheRadioFailsOrAReadHasNoData() throws Exception {
        // The 26 ids each get one failure reply, and settle then collects one ERROR per id.
        int[] requestIds = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21,
                22, 23, 24, 25, 26, 27 };
        for (int id : requestIds) {
            session.radio.requestOemStrings(id, new String[] { "3GSMUNKNOWN " });
        }
        session.settle();
        assertEquals(ERROR.repeat(requestIds.length), session.modem.takeDteOutput());

        // These 16 ids each answer ERROR once when their reply carries no data.
        int[] readIds = { 0, 2, 4, 6, 8, 12, 15, 16, 17, 18, 19, 21, 22, 23, 25, 27 };
        for (int id : readIds) {
            // a set: answered with no data
            session.radio.requestOemStrings(id, new String[] { "3GSMCGATTS  ", "1" });
        }
        session.settle();
        assertEquals(ERROR.repeat(readIds.length), session.modem.takeDteOutput());
    }
}
