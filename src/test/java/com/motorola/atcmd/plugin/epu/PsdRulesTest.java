/*
 * The rules the handlers rest on: PsdOemHandler's cid and profile id mapping and its response
 * formatting, and PsdAtManager's IPv4 conversion.
 */
package com.motorola.atcmd.plugin.epu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.motorola.atcmd.plugin.epu.psd.PsdAtManager;
import com.motorola.atcmd.plugin.epu.psd.PsdOemHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PsdRulesTest {

    @Test
    public void ipv4AddressesConvertBothWays() {
        // Each octet is one byte, high one first: 0x0A is 10, 0x40 is 64, 0x00 is 0 and 0x01 is 1,
        // giving 10.64.0.1.
        assertEquals(0x0A400001, PsdAtManager.ipToInt("10.64.0.1"));
        assertEquals("10.64.0.1", PsdAtManager.intToIp(0x0A400001));
        // 192 sets the sign bit, so 0xC0A83201 is a negative int; this pair checks that a first
        // octet above 127 converts both ways.
        assertEquals(0xC0A83201, PsdAtManager.ipToInt("192.168.50.1"));
        assertEquals("192.168.50.1", PsdAtManager.intToIp(0xC0A83201));
        // The empty string and null are both expected to give 0.
        assertEquals(0, PsdAtManager.ipToInt(""));
        assertEquals(0, PsdAtManager.ipToInt(null));
    }

    @Test
    public void cidsMapToProfileIdsAcrossThePrimaryAndSecondaryRanges() {
        // Cids 1 to 3 are expected to map to 1000 plus the cid, and cids 4 to 6 to 3000 plus the
        // cid less 3. For example, 4 maps to 3001 and 6 to 3003.
        assertEquals(1001, PsdOemHandler.getProfileId(1));
        assertEquals(1003, PsdOemHandler.getProfileId(3));
        assertEquals(3001, PsdOemHandler.getProfileId(4));
        assertEquals(3003, PsdOemHandler.getProfileId(6));
        assertEquals(1, PsdOemHandler.getCid(1001));
        assertEquals(3, PsdOemHandler.getCid(1003));
        assertEquals(4, PsdOemHandler.getCid(3001));
        assertEquals(6, PsdOemHandler.getCid(3003));
        // 999 lies in neither profile range and is expected to map to cid 0.
        assertEquals(0, PsdOemHandler.getCid(999));
        assertFalse(PsdOemHandler.isCidValid(0));
        assertTrue(PsdOemHandler.isCidValid(3));
        assertFalse(PsdOemHandler.isCidValid(4));
        assertFalse(PsdOemHandler.isSecCidValid(3));
        assertTrue(PsdOemHandler.isSecCidValid(6));
        assertFalse(PsdOemHandler.isSecCidValid(7));
    }

    @Test
    public void parseResponseFormatsWholeRecords() {
        // With a record size of 3, each record's profile id is turned back into its cid. Records
        // are joined by a blank line, and the trailing "1003", short of a whole record, is
        // dropped.
        assertEquals("+CGQREQ: 1,1,2\r\n\r\n+CGQREQ: 2,3,4",
                PsdOemHandler.parseResponse("+CGQREQ", 3, new String[] { "1001", "1", "2", "1002", "3", "4", "1003" }));
        assertEquals("+CGDCONT: 1,\"IP\",\"apn\",\"\",0",
                PsdOemHandler.parseResponse("+CGDCONT", 5, new String[] { "1001", "IP", "apn", "", "0" }));
        // +CGEREP fields carry no profile id, so the first field "2" is kept as it is.
        assertEquals("+CGEREP: 2,1", PsdOemHandler.parseResponse("+CGEREP", 2, new String[] { "2", "1" }));
        // Both profile ids map back: the secondary 3001 to 4, and the primary 1001 it refers to to
        // 1.
        assertEquals("+CGDSCONT: 4,1,0",
                PsdOemHandler.parseResponse("+CGDSCONT", 3, new String[] { "3001", "1001", "0" }));
        // Fewer fields than one record give the empty string.
        assertEquals("", PsdOemHandler.parseResponse("+CGDSCONT", 3, new String[] { "3001", "1001" }));
    }

    @Test
    public void parseTestResponseKeepsTheCidsItsCheckPasses() {
        String[] ids = { "1001", "3001", "1003" };
        // Mode 0 keeps every id, 1 only the primary cids and 2 only the secondary ones, in the
        // order given. When nothing is kept, the answer is "()".
        assertEquals("+X: (1,4,3)", PsdOemHandler.parseTestResponse("+X", ids, 0));
        assertEquals("+X: (1,3)", PsdOemHandler.parseTestResponse("+X", ids, 1));
        assertEquals("+X: (4)", PsdOemHandler.parseTestResponse("+X", ids, 2));
        assertEquals("+X: ()", PsdOemHandler.parseTestResponse("+X", new String[] { "1001" }, 2));
        assertEquals("+X: ()", PsdOemHandler.parseTestResponse("+X", new String[0], 0));
    }
}
