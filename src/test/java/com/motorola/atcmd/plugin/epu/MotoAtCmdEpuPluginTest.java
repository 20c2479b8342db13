/*
 * The plug-in's map, as the framework reads it through the bound service's binder.
 */
package com.motorola.atcmd.plugin.epu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemProperties;

import com.motorola.atcmd.pluginMgr.IAtPlugin;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MotoAtCmdEpuPluginTest extends PluginTestBase {

    /**
     * Builds a fresh plug-in service and reads its map through the binder, so each call reflects
     * the system properties and /dev/modem as they are at that moment.
     */
    private static Map currentMap() throws Exception {
        MotoAtCmdEpuPlugin plugin = Robolectric.buildService(MotoAtCmdEpuPlugin.class).create().get();
        return IAtPlugin.Stub.asInterface(plugin.onBind(new Intent())).getCommandHandlerMap();
    }

    @Test
    public void everyNamedHandlerIsBuiltAndTheEntriesFollowOperatorAndCModem() throws Exception {
        // The CModem is set up before start so that its four commands are in the map and their
        // handlers are built.
        useCModem();
        session.start();
        Set<String> all = new HashSet<String>(Arrays.asList("D", "+CGACT", "+CGATT", "+CGDCONT",
                "+CGQREQ", "+CGEQREQ", "+CGEQMIN", "+CNMA", "+CGEQOS", "+CGEQOSRDP", "+CGTFT",
                "+CGTFTRDP", "+CGCMOD", "+CGDSCONT", "+CGSCONTRDP", "+CGEREP", "+CMEE", "+CGQMIN",
                "+CSCB", "+CNMI"));
        // The map holds exactly these twenty commands, and start built one handler for each entry.
        assertEquals(all, session.handlerMap.keySet());
        assertEquals(all.size(), session.handlers.size());

        // +CGCMOD is in the map under Verizon and absent under verizon, so the operator name check
        // is case-sensitive.
        SystemProperties.set("gsm.operator.alpha", "Verizon");
        assertTrue(currentMap().containsKey("+CGCMOD"));
        SystemProperties.set("gsm.operator.alpha", "verizon");
        assertFalse(currentMap().containsKey("+CGCMOD"));

        // /dev/modem is deleted only if this run created it; once it is gone, the map leaves out
        // the four commands that go to the CModem.
        if (createdCModem) {
            assertTrue(CMODEM.delete());
            Set<?> keys = currentMap().keySet();
            for (String name : new String[] { "+CMEE", "+CGQMIN", "+CSCB", "+CNMI" }) {
                assertFalse(name, keys.contains(name));
            }
        }
    }
}
