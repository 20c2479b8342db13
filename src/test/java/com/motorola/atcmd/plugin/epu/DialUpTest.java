/*
 * The dial-up data session that ATD*99# starts through PsdStateTracker: CONNECT, pppd on the DTE's
 * tty and NAT onto the mobile interface through the netd stand-in, and the ways it ends.
 */
package com.motorola.atcmd.plugin.epu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemProperties;
import android.telephony.ServiceState;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.plugin.epu.Basic.AtD;
import com.motorola.atcmd.plugin.epu.psd.PsdAtManager;
import com.motorola.atcmd.plugin.epu.psd.PsdStateTracker;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class DialUpTest extends PluginTestBase {
    private static final String CONNECT = "\r\nCONNECT\r\n";
    private static final String NO_CARRIER = "\r\nNO CARRIER\r\n";

    /** A phone whose enableDUN feature is already active, its upstream interface rmnet1. */
    @Implements(ConnectivityManager.class)
    public static class ShadowDunConnectivityManager extends ShadowConnectivityManager {
        /**
         * Android's startUsingNetworkFeature returns 0 when the APN is already active, which is
         * the state the class comment describes.
         */
        @Implementation
        protected int startUsingNetworkFeature(int networkType, String feature) {
            return 0;
        }

        @Implementation
        protected LinkProperties getLinkProperties(int networkType) {
            // Only the interface name is set; the enableDUN test expects its NAT rule to name this
            // rmnet1, while the other tests NAT onto rmnet0.
            LinkProperties properties = new LinkProperties();
            properties.setInterfaceName("rmnet1");
            return properties;
        }
    }

    @Before
    public void setUp() throws Exception {
        session.start();
    }

    /** The DevType extras of the broadcasts sent with action. */
    private List<String> broadcasts(String action) {
        // Collects the DevType extra of every broadcast with that action, in the order they were
        // sent, so a test can check both how many there were and for which port.
        List<String> devTypes = new ArrayList<String>();
        for (Intent intent : shadowOf(session.app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                devTypes.add(intent.getStringExtra("DevType"));
            }
        }
        return devTypes;
    }

    private void assertSessionUp() throws Exception {
        assertEquals(CONNECT, run("ATD*99#"));
        // Exactly one pppd entry for ttyGS0, the tty of the /dev/ttyGS0 port that start gives the
        // modem.
        assertEquals(1, logged("netd stand-in: pppd on ttyGS0 ").size());
    }

    private void assertSessionEnded() {
        // A finished session logs pppd stopped and ppp0 down once, sends one DUN_DOWN broadcast
        // for USB, and leaves online data mode off.
        assertEquals(1, logged("netd stand-in: pppd on ttyGS0 stopped, ppp0 down").size());
        assertEquals(List.of("USB"), broadcasts("com.motorola.intent.action.ATCMD_DUN_DOWN"));
        assertFalse(PsdAtManager.isOnline_data_mode());
    }

    @Test
    public void dialConnectsAndNatsPppdOntoTheMobileInterface() throws Exception {
        assertSessionUp();
        // The NAT rule and IP forwarding are logged once each after the five-second delay that
        // settle advances the clock through.
        assertEquals(1, logged("netd stand-in: NAT ppp0 -> rmnet0 added").size());
        assertEquals(1, logged("netd stand-in: IP forwarding on").size());
        assertTrue(PsdAtManager.isOnline_data_mode());
        // While the session runs, a dial string that is neither *99 nor #777 is still refused.
        assertEquals(ERROR, now("ATD5551234"));

        // A link brought up through CGACT holds no enableDUN feature to keep alive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        session.settle();
        assertTrue(logged("startUsingNetworkFeature").isEmpty());
    }

    @Test
    @Config(shadows = ShadowDunConnectivityManager.class)
    public void enableDunNatsByThePeerSubnetAndRemovesThoseRules() throws Exception {
        // With no readable operator id the DUN profile counts as present: the dial takes enableDUN.
        SystemProperties.set("gsm.sim.operator.numeric", "");
        // A connected TYPE_MOBILE_DUN NetworkInfo is registered with the connectivity shadow
        // before the dial.
        NetworkInfo dun = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE_DUN, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(session.app.getSystemService(ConnectivityManager.class))
                .setNetworkInfo(ConnectivityManager.TYPE_MOBILE_DUN, dun);
        assertEquals(CONNECT, run("ATD*99#"));
        // With enableDUN the rule lists two /32 subnets instead of the bare ppp0 rule, and names
        // rmnet1 taken from the shadow's link properties.
        String rule = "netd stand-in: NAT ppp0 [192.168.50.2/32, 192.168.50.1/32] -> rmnet1 ";
        assertEquals(1, logged(rule + "added").size());
        // SIGHUP ends the session, and the same rule is then logged as removed.
        PsdStateTracker.getInstance().handleSighup();
        session.settle();
        assertEquals(1, logged(rule + "removed").size());
    }

    @Test
    public void dialWithoutServiceAnswersError() throws Exception {
        session.setServiceState(ServiceState.STATE_OUT_OF_SERVICE);
        assertEquals(ERROR, run("ATD*99#"));
        assertTrue(logged("netd stand-in").isEmpty());
    }

    @Test
    public void secondDialIsBusyAndTheFirstSessionGoesOn() throws Exception {
        assertSessionUp();
        // A second packet dial during a session gets BUSY and one DUN_REJECT broadcast for USB;
        // pppd is still the single one from the first dial, and online data mode stays on.
        assertEquals("\r\nBUSY\r\n", run("ATD*99***1#"));
        assertEquals(List.of("USB"), broadcasts("com.motorola.intent.action.ATCMD_DUN_REJECT"));
        assertEquals(1, logged("netd stand-in: pppd on ttyGS0 ").size());
        assertTrue(PsdAtManager.isOnline_data_mode());
    }

    @Test
    public void linkGoingDownEndsTheSessionWithNoCarrier() throws Exception {
        assertSessionUp();
        // The network deactivating cid 1 ends the session with NO CARRIER at the DTE and also
        // removes the NAT rule.
        session.radio.sendUnsolicitedOemRaw(PdpContextTest.CID1_DEACTIVATED);
        session.settle();
        assertEquals(NO_CARRIER, session.modem.takeDteOutput());
        assertSessionEnded();
        assertEquals(1, logged("netd stand-in: NAT ppp0 -> rmnet0 removed").size());

        // Dialing again is heard by the one observer of pppd's interface.
        assertEquals(CONNECT, run("ATD*99#"));
        // Two entries mean each of the two dials logged iface added ppp0 exactly once.
        assertEquals(2, logged("iface added ppp0").size());
    }

    @Test
    public void sighupEndsTheSessionWithoutNoCarrier() throws Exception {
        assertSessionUp();
        PsdStateTracker.getInstance().handleSighup();
        session.settle();
        // Unlike the link going down, SIGHUP writes nothing to the DTE, yet the session ends in
        // the same way.
        assertEquals("", session.modem.takeDteOutput());
        assertSessionEnded();
    }

    @Test
    public void unloadingTheDialHandlerEndsTheSession() throws Exception {
        assertSessionUp();
        // AtSession.stop would call cleanUp on every handler; here AtD's cleanUp alone ends the
        // session, and also turns IP forwarding off.
        for (AtCommandHandler handler : session.handlers) {
            if (handler instanceof AtD) {
                handler.cleanUp();
            }
        }
        session.settle();
        assertEquals(NO_CARRIER, session.modem.takeDteOutput());
        assertSessionEnded();
        assertEquals(1, logged("netd stand-in: NAT ppp0 -> rmnet0 removed").size());
        assertEquals(1, logged("netd stand-in: IP forwarding off").size());
    }
}
