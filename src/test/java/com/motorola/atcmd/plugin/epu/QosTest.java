/*
 * The quality-of-service, traffic-flow and dynamic-parameter commands: a set stored by the radio
 * stand-in reads back through PsdOemHandler.parseResponse, and each set checks its arguments.
 */
package com.motorola.atcmd.plugin.epu;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class QosTest extends PluginTestBase {
    /**
     * The two error ratios are sent quoted and are expected back with their quotes.
     */
    private static final String EQREQ = "1,2,64,64,32,32,1,1500,\"1E4\",\"1E5\",1,100,1,0,0";
    private static final String TFT = "4,1,0,\"10.0.0.1.255.255.255.0\",6,\"80.8080\",\"1.65535\",256,\"0.255\",65535,1";
    /**
     * The TFT read form has the address and mask, port ranges and type-of-service fields unquoted,
     * though the set form quotes them.
     */
    private static final String TFT_READ = "4,1,0,10.0.0.1.255.255.255.0,6,80.8080,1.65535,256,0.255,65535,1";

    @Before
    public void setUp() throws Exception {
        session.start();
    }

    @Test
    public void cgqreqSetsAndReadsWithinItsRanges() throws Exception {
        assertEquals(OK, run("AT+CGQREQ=1,1,4,3,9,31"));
        assertEquals(ok("+CGQREQ: 1,1,4,3,9,31"), run("AT+CGQREQ?"));
        // The range bounds tested are: 0 and 4 are refused in the second place, 5 in the third, 10
        // in the fifth and 19 in the sixth. The valid set above takes 4, 9 and 31 there. Cid 4, a
        // secondary one, is refused.
        assertEquals(ERROR, now("AT+CGQREQ=1,0"));
        assertEquals(ERROR, now("AT+CGQREQ=1,4"));
        assertEquals(ERROR, now("AT+CGQREQ=1,,5"));
        assertEquals(ERROR, now("AT+CGQREQ=1,,,,10"));
        assertEquals(ERROR, now("AT+CGQREQ=1,,,,,19"));
        assertEquals(ERROR, now("AT+CGQREQ=4"));
    }

    @Test
    public void cgeqreqSetsAndReadsWithQuotedErrorRatios() throws Exception {
        assertEquals(OK, run("AT+CGEQREQ=" + EQREQ));
        assertEquals(ok("+CGEQREQ: " + EQREQ), run("AT+CGEQREQ?"));
        assertEquals(ERROR, now("AT+CGEQREQ=1,5"));
        assertEquals(ERROR, now("AT+CGEQREQ=1,,,,,,3"));
        assertEquals(ERROR, now("AT+CGEQREQ=1,,,,,,,,,,4"));
        assertEquals(ERROR, now("AT+CGEQREQ=1,,,,,,,,,,,,,2"));
        assertEquals(ERROR, now("AT+CGEQREQ=4"));
    }

    @Test
    public void cgeqminSetsAndReadsWithQuotedErrorRatios() throws Exception {
        assertEquals(OK, run("AT+CGEQMIN=" + EQREQ));
        assertEquals(ok("+CGEQMIN: " + EQREQ), run("AT+CGEQMIN?"));
        assertEquals(ERROR, now("AT+CGEQMIN=1,5"));
        assertEquals(ERROR, now("AT+CGEQMIN=1,,,,,,3"));
        assertEquals(ERROR, now("AT+CGEQMIN=1,,,,,,,,,,,,,,2"));
        // The parser keeps a quoted number as a String with its quotes, so "64" is refused where a
        // bit rate is expected.
        assertEquals(ERROR, now("AT+CGEQMIN=1,,\"64\""));
    }

    @Test
    public void cgeqosSetsAndReadsWithinItsBitRates() throws Exception {
        // 268435456 is accepted as a bit rate and 268435457 refused. QCI 9 is accepted, 10
        // refused, and a bit rate of 0 refused too. Seven fields are too many, and cid 7 is out of
        // range, though cid 4 is taken later.
        assertEquals(OK, run("AT+CGEQOS=1,9,64000,64000,268435456,1"));
        assertEquals(ok("+CGEQOS: 1,9,64000,64000,268435456,1"), run("AT+CGEQOS?"));
        assertEquals(ERROR, now("AT+CGEQOS=1,10"));
        assertEquals(ERROR, now("AT+CGEQOS=1,9,0"));
        assertEquals(ERROR, now("AT+CGEQOS=1,9,1,1,268435457"));
        assertEquals(ERROR, now("AT+CGEQOS=1,9,1,1,1,1,1"));
        assertEquals(ERROR, now("AT+CGEQOS=7"));
    }

    @Test
    public void aRadioThatGoesAndComesBackAnswersEachReadOnce() throws Exception {
        run("AT+CGQREQ=1,1,4,3,9,31");
        run("AT+CGEQOS=1,9,64000,64000,128000,128000");
        session.modem.networkService = null;
        session.servicesChanged();
        session.modem.networkService = session.radio;
        session.servicesChanged();
        assertEquals(ok("+CGQREQ: 1,1,4,3,9,31"), run("AT+CGQREQ?"));
        assertEquals(ok("+CGEQOS: 1,9,64000,64000,128000,128000"), run("AT+CGEQOS?"));
    }

    @Test
    public void cgeqosrdpReadsTheDynamicQosOfADefinedContext() throws Exception {
        run("AT+CGDCONT=1,\"IP\",\"internet\"");
        run("AT+CGDSCONT=4,1,0,0,0");
        run("AT+CGEQOS=1,9,64000,64000,128000,128000");
        run("AT+CGEQOS=4,5,1000,1000,2000,2000");
        // The dynamic read cuts each +CGEQOS record to 6 fields. The test form lists every defined
        // context, primary and secondary. Two cids are refused.
        assertEquals(ok("+CGEQOSRDP: 1,9,64000,64000,128000,128000"), run("AT+CGEQOSRDP=1"));
        assertEquals(ok("+CGEQOSRDP: (1,4)"), run("AT+CGEQOSRDP=?"));
        assertEquals(ERROR, now("AT+CGEQOSRDP=1,4"));
    }

    @Test
    public void cgtftrdpReadsTheDynamicTftOfASecondaryContext() throws Exception {
        run("AT+CGDCONT=1,\"IP\",\"internet\"");
        run("AT+CGDSCONT=4,1,0,0,0");
        run("AT+CGTFT=" + TFT);
        // The trailing 0 comes from the radio padding the 11-field TFT record to 12 fields with
        // "0".
        assertEquals(ok("+CGTFTRDP: " + TFT_READ + ",0"), run("AT+CGTFTRDP=4"));
        assertEquals(ok("+CGTFTRDP: (4)"), run("AT+CGTFTRDP=?"));
        assertEquals(ERROR, now("AT+CGTFTRDP=1"));
    }

    @Test
    public void cgscontrdpReadsTheDynamicParametersOfASecondaryContext() throws Exception {
        run("AT+CGDCONT=1,\"IP\",\"internet\"");
        run("AT+CGDSCONT=4,1,2,3,0");
        // The +CGDSCONT record is cut to its first 4 fields, so the last 0 is dropped.
        assertEquals(ok("+CGSCONTRDP: 4,1,2,3"), run("AT+CGSCONTRDP=4"));
        assertEquals(ok("+CGSCONTRDP: (4)"), run("AT+CGSCONTRDP=?"));
        assertEquals(ERROR, now("AT+CGSCONTRDP=1"));
    }

    @Test
    public void cgtftSetsAndReadsAPacketFilter() throws Exception {
        assertEquals(OK, run("AT+CGTFT=" + TFT));
        assertEquals(ok("+CGTFT: " + TFT_READ), run("AT+CGTFT?"));
    }

    @Test
    public void cgtftChecksItsAddressesPortsAndRanges() throws Exception {
        // Refused examples include cid 1 and an address with 7 octets instead of 8. An octet of
        // 256, an empty octet and protocol 256 are refused. So are a port range without its second
        // half, a value above 65535 and a non-numeric port. A 4 in the eleventh place and a
        // twelfth field are refused as well.
        String[] refused = { "1", "4,9", "4,1,256", "4,1,0,\"10.0.0.1.255.255.255\"",
                "4,1,0,\"10.0.0.256.255.255.255.0\"", "4,1,0,\"10.0.0.1..255.255.0\"",
                "4,1,0,,256", "4,1,0,,6,\"80\"", "4,1,0,,6,\"80.65536\"", "4,1,0,,6,,\"1.x\"",
                "4,1,0,,6,,,,\"0.65536\"", "4,1,0,,6,,,,,65536", "4,1,0,,6,,,,,,4", "4,1,0,,,,,,,,,1" };
        for (String args : refused) {
            // args is the failure message, so a failing case names itself.
            assertEquals(args, ERROR, now("AT+CGTFT=" + args));
        }
        // 32 octets of 255 form an IPv6 address and mask of 16 octets each. The 8-octet IPv4 form
        // is refused above when short.
        String[] sixteenBytes = new String[32];
        java.util.Arrays.fill(sixteenBytes, "255");
        assertEquals(OK, run("AT+CGTFT=4,1,0,\"" + String.join(".", sixteenBytes) + "\""));
    }
}
