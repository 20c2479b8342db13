/*
 * The example: plays the AT command framework for one DTE port under Robolectric, Android's host
 * here, and runs a script of AT command lines through the plug-in. start plays the phone (GSM,
 * SIM ready, in service, operator 310260), builds the ModemBase of the USB port /dev/ttyGS0 with
 * the radio, AT command and netd stand-ins, binds MotoAtCmdEpuPlugin, builds every handler its
 * map names and calls handlerDepsChanged. run hands a line to the parser, waits until the answers
 * have come and returns what was sent to the DTE. The tests drive the plug-in through the same
 * session. Run it as the README says: it prints each line, the answer under it and, in brackets,
 * what the stand-ins logged (the CModem's commands, pppd, NAT and forwarding).
 */
package com.motorola.atcmd.plugin.epu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemProperties;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.motorola.android.telephony.NetworkService;
import com.motorola.android.telephony.TelephonyAtCmdService;
import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandHandlerExtApi;
import com.motorola.atcmd.base.ModemBase;
import com.motorola.atcmd.base.NetworkManagementService;
import com.motorola.atcmd.pluginMgr.IAtPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AtSession {
    private static final String TAG = "ATCMD";

    public Application app;
    public TelephonyManager telephony;
    public ModemBase modem;
    public NetworkService radio;
    public NetworkManagementService netd;
    public Map<String, String> handlerMap;
    public final List<AtCommandHandler> handlers = new ArrayList<AtCommandHandler>();

    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        SystemProperties.set("gsm.sim.operator.numeric", "310260");

        modem = new ModemBase(app, "/dev/ttyGS0", 1);
        TelephonyAtCmdService atCmdService = new TelephonyAtCmdService();
        modem.telephonyAtCmdService = atCmdService;
        modem.networkService = radio = new NetworkService(atCmdService);
        modem.networkMgmtService = netd = new NetworkManagementService("ttyGS0");

        MotoAtCmdEpuPlugin plugin = Robolectric.buildService(MotoAtCmdEpuPlugin.class).create().get();
        handlerMap = IAtPlugin.Stub.asInterface(plugin.onBind(new Intent())).getCommandHandlerMap();
        for (String className : handlerMap.values()) {
            handlers.add((AtCommandHandler) Class.forName(className)
                    .getConstructor(ModemBase.class).newInstance(modem));
        }
        servicesChanged();
        setServiceState(ServiceState.STATE_IN_SERVICE);
    }

    /** What the framework does when a service comes or goes: every handler's handlerDepsChanged. */
    public void servicesChanged() {
        for (AtCommandHandler handler : handlers) {
            if (handler instanceof AtCommandHandlerExtApi) {
                ((AtCommandHandlerExtApi) handler).handlerDepsChanged();
            }
        }
    }

    public void setServiceState(int state) throws InterruptedException {
        ServiceState serviceState = new ServiceState();
        serviceState.setState(state);
        shadowOf(telephony).setServiceState(serviceState);
        settle();
    }

    /** Unloads the plug-in: every handler's cleanUp. */
    public void stop() throws InterruptedException {
        for (AtCommandHandler handler : handlers) {
            handler.cleanUp();
        }
        settle();
    }

    public String run(String line) throws InterruptedException {
        modem.getAtParser().process(line);
        settle();
        return modem.takeDteOutput();
    }

    /**
     * Waits for the plug-in's threads (the CModem reader, the DataConnHandler) and runs what they
     * and the radio posted to the main looper, moving the clock on to delayed work there (NAT is
     * set up five seconds after pppd's interface comes up), until all stays quiet.
     */
    public void settle() throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        int quietRounds = 0;
        while (quietRounds < 3) {
            Thread.sleep(100);
            if (!main.isIdle()) {
                main.idle();
                quietRounds = 0;
            } else if (!main.getNextScheduledTaskTime().isZero()) {
                main.runToNextTask();
                quietRounds = 0;
            } else {
                quietRounds++;
            }
        }
    }

    @Test
    public void session() throws Exception {
        start();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script", "example/session.at")))) {
            if (line.trim().isEmpty()) {
                continue;
            }
            System.out.println(line);
            int logged = ShadowLog.getLogsForTag(TAG).size();
            String answer = run(line);
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(TAG);
            for (ShadowLog.LogItem item : logs.subList(logged, logs.size())) {
                if (item.msg.contains("stand-in")) {
                    System.out.println("    [" + item.msg + "]");
                }
            }
            for (String text : answer.split("\r\n")) {
                if (!text.isEmpty()) {
                    System.out.println("    " + text);
                }
            }
        }
        stop();
    }
}
