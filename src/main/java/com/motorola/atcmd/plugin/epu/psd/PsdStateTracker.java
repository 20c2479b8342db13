/*
 * Runs the packet-data side of an AT-command modem: on a dial request it brings up a mobile DUN
 * data link, attaches pppd to the modem's own tty, and NATs the interface pppd creates onto the
 * upstream mobile interface, then tears everything down again. getInstance(ModemBase) creates the
 * single instance and cleanUp discards it. activateDunCall starts a HandlerThread whose
 * MobileDataConnHandler requests the link, either through ConnectivityManager's enableDUN feature
 * or through a CGACT OEM command. Link events from the connectivity broadcast or handleCgactResp
 * all become MSG_DUN_STATE messages. NetObserver catches the pppd interface and posts NAT setup
 * and removal to mHandler, and PsdAtManager's online-data-mode flag gates both starting and
 * terminating.
 */
package com.motorola.atcmd.plugin.epu.psd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.net.ConnectivityManager;
import android.net.INetworkManagementEventObserver;
import android.net.LinkAddress;
import android.net.NetworkInfo;
import android.net.NetworkUtils;
import android.net.RouteInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.provider.Telephony;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.android.collect.Lists;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.AtDeviceException;
import com.motorola.atcmd.base.ModemBase;

import java.net.InetAddress;
import java.util.ArrayList;

public class PsdStateTracker
{
  private static final String TAG = "ATCMD";
  /**
   * Armed by handleDunLinkChanged just before attachPppd and cleared by the first interfaceAdded
   * callback, so only the interface that appears right after pppd starts is taken as the
   * downstream side.
   */
  private boolean mMonitorIface;
  /**
   * Downstream interface used for NAT; the literal "none" rather than null marks that no interface
   * is currently tracked.
   */
  private String mIfaceInuse;
  /**
   * Bound to the looper of the thread that runs the constructor; the NAT and queue-length
   * Runnables run there, not on the binder thread that delivers NetObserver events.
   */
  private Handler mHandler;
  private boolean mTermStarted;
  /**
   * Upstream mobile interface name, taken from the DUN link properties or from CGACT link info;
   * NatSetup and NatUnset do nothing while it is null.
   */
  private String mUpStreamIface;
  /**
   * Tty name without the "/dev/" prefix, as required by listTtys, attachPppd and detachPppd.
   */
  private String downLinkTty;
  private ConnectivityManager mConnMgr;
  private static PsdStateTracker sInstance = null;
  private ModemBase mCurrModem;
  private HandlerThread mDataThread = null;
  /**
   * Non-null only while a data session runs; sendDunLinkChanged drops events while it is null.
   */
  private Handler mDataConnHandler = null;
  /**
   * Holds "enableDUN" when the link was requested through ConnectivityManager, the CGACT profile
   * id as a string when requested through CGACT, and null when no link is requested.
   * terminateDunlink and NAT setup choose their path from it.
   */
  private String mDunFeature = null;
  /**
   * Whether NatSetup added NAT by subnet, the enableDUN form, so that NatUnset removes the same
   * rules after terminateDunlink has cleared mDunFeature.
   */
  private boolean mNatBySubnet = false;
  /**
   * Set on the first connected event so repeated connected events do not attach pppd a second
   * time; cleared when the link is torn down.
   */
  private boolean mAtcmdDunConnected = false ;
  private NetObserver mNetObserver = null;
  private static final int DUN_DEFAULT_CID = 1 ;
  /**
   * Latest ServiceState from the listener; stays null until the first callback, and
   * activateDunCall treats null as no service.
   */
  private ServiceState serviceState=null;

  private PhoneStateListener mPhoneStateListener = new PhoneStateListener
  ()
  {
    public void onServiceStateChanged(ServiceState svState)
    {
      AtCommandLogUtil.logd(TAG, "serviceState = " + svState);
      serviceState = svState;
    }
  };

  /**
   * The constructing thread must have a Looper, because new Handler() binds to it. Registers for
   * connectivity broadcasts and service-state callbacks; cleanUp undoes both.
   */
  private PsdStateTracker(ModemBase mb)
  {
    this.mMonitorIface = false;
    this.mIfaceInuse = "none";
    this.mHandler = null;
    this.mTermStarted = false;
    this.mUpStreamIface = null;
    this.downLinkTty = null;
    this.mConnMgr = null;

    this.mCurrModem=mb;

    IntentFilter netfilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    this.mCurrModem.appcontext.registerReceiver(this.connReceiver, netfilter);

    if(this.mCurrModem.telephonyManager!=null)
      this.mCurrModem.telephonyManager.listen(this.mPhoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
    else
      AtCommandLogUtil.loge(TAG, "mCurrModem.telephonyManager == null");

    this.mHandler = new Handler();
    this.mConnMgr = ((ConnectivityManager)this.mCurrModem.appcontext.getSystemService(Context.CONNECTIVITY_SERVICE));
  }

  /**
   * The first call fixes the modem; later calls return the existing instance and ignore their
   * argument until cleanUp resets sInstance.
   */
  public static PsdStateTracker getInstance(ModemBase mb)
  {
    if (sInstance == null) {
      sInstance = new PsdStateTracker(mb);
    }
    return sInstance;
  }

  /**
   * Returns null before the first getInstance(ModemBase) and after cleanUp.
   */
  public static PsdStateTracker getInstance()
  {
    return sInstance;
  }

  /**
   * Ends any running session first, so pppd and the DUN link are released while mCurrModem is
   * still set. Clearing sInstance last lets the next getInstance(ModemBase) build a fresh tracker.
   */
  public void cleanUp()
  {
    AtCommandLogUtil.logd(TAG, "PsdStateTracker Clean up");

    if (PsdAtManager.isOnline_data_mode() && this.mCurrModem != null) {
      terminateConn();
    }

    this.mCurrModem.appcontext.unregisterReceiver(this.connReceiver);

    PsdAtManager.setOnline_data_mode(false);

    if (this.mNetObserver != null) {
      try {
        this.mCurrModem.networkMgmtService.unregisterObserver(this.mNetObserver);
      } catch (RemoteException localRemoteException) {
        AtCommandLogUtil.loge(TAG, "Remote exception in unregister observer.");
      }
      this.mNetObserver = null;
    }

    if(this.mCurrModem.telephonyManager!=null) {
      this.mCurrModem.telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
    }
    else
      AtCommandLogUtil.loge(TAG, "mCurrModem.telephonyManager == null , when PsdStateTracker cleanUp");

    this.mCurrModem = null ;
    sInstance = null ;
  }

  /**
   * The modem argument is unused; GPRS and CDMA dial both go to activateDunCall, which applies the
   * network check only on GSM phones.
   */
  public int activateGPRSCall(ModemBase modem){
    return activateDunCall() ;
  }

  public int activateCDMACall(ModemBase modem){
    return activateDunCall() ;
  }

  /**
   * Always returns 0; the dial outcome reaches the host only through the AT result, the CONNECT
   * URC, or the later NO CARRIER from terminateConn. On GSM the SIM must be ready and the last
   * service state in service, otherwise result 4 is sent and nothing else happens.
   */
  private int activateDunCall() {
    AtCommandLogUtil.logd ( TAG, "enter activateDunCall" ) ;
    TelephonyManager ttmngr = mCurrModem.telephonyManager;
    boolean checkNetwork=false;
    if(ttmngr==null)
    {
      mCurrModem.sendAtCommandResult(new AtCommandResult(4));
      AtCommandLogUtil.logd(TAG, "Telephony Manager Service is not Available!");
    }else {
      if (ttmngr.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
        if(mCurrModem.telephonyManager !=null && serviceState!=null) {
          if ((TelephonyManager.SIM_STATE_READY == mCurrModem.telephonyManager.getSimState())
              && (ServiceState.STATE_IN_SERVICE == serviceState.getState()))
            checkNetwork = true;
        } else {
          checkNetwork=false;
        }
        if (!checkNetwork) {
          mCurrModem.sendAtCommandResult(new AtCommandResult(4));
          AtCommandLogUtil.logd(TAG, "UMTS Network is not Available");
          return 0;
        }
      }
      // A second dial while a session is online sends result 7 and a DUN reject broadcast tagged
      // USB when device type is 1, BTDUN otherwise, and leaves the running session alone.
      if ( PsdAtManager.isOnline_data_mode() ) {
        AtCommandLogUtil.logd ( TAG, "atcmd already in data mode");
        mCurrModem.sendAtCommandResult(new AtCommandResult(7));
        Intent dunReject = new Intent("com.motorola.intent.action.ATCMD_DUN_REJECT");
        if(mCurrModem.atdev.getDeviceType() == 1){
          dunReject.putExtra("DevType", "USB");
        }else {
          dunReject.putExtra("DevType", "BTDUN");
        }
        mCurrModem.appcontext.sendBroadcast(dunReject);
        return 0;
      }

      // For example, a device name "/dev/ttyX" becomes "ttyX", the form in which listTtys reports
      // ttys.
      downLinkTty = mCurrModem.getDeviceName();
      if ( downLinkTty.startsWith( "/dev/") ) {
        downLinkTty = downLinkTty.substring("/dev/".length());
      }
      AtCommandLogUtil.logd( TAG, "get downLinkTty=" + downLinkTty );

      boolean found = false;
      try {
        String[] ttyList = mCurrModem.networkMgmtService.listTtys();
        for (String tty : ttyList) {
          AtCommandLogUtil.logv(TAG, "TTY:" + tty);
          if (TextUtils.equals(tty, downLinkTty)) {
            found = true;
            break;
          }
        }
      } catch (RemoteException e) {
        AtCommandLogUtil.loge(TAG, "Remote exception during getting tty list.");
      }

      // If the tty is not known to the network management service, the failure is only logged and
      // the modem stays in command mode.
      if (!found) {
        AtCommandLogUtil.loge(TAG, "Not found tty:" + downLinkTty);
      } else {
        // The flag is set before the handler thread starts, so terminateConn, which returns early
        // unless online, can undo this step if the looper is missing.
        PsdAtManager.setOnline_data_mode(true) ;

        mDataThread = new HandlerThread("DataConnHandler");
        mDataThread.start();
        if (mDataThread.getLooper() != null) {
          mDataConnHandler = new MobileDataConnHandler(mDataThread.getLooper());
          mDataConnHandler.sendEmptyMessage(MobileDataConnHandler.MSG_START_DUN);
        } else {
          AtCommandLogUtil.logw(TAG, "mDataThread.getLooper() fail");
          terminateConn();
          return 0;
        }

        AtCommandLogUtil.logd(TAG, "Enter the modem mode switching to online data mode");
        mCurrModem.setMode( ModemBase.MODEM_MODE.DATA_MODE );
        // With KEY_X set to a nonzero value the host sees "CONNECT 115200", with 0 (the default) a
        // bare "CONNECT".
        Integer useXcmode = (Integer)mCurrModem.getShareData(ModemBase.ShareDataKey.KEY_X, 0);
        if ( useXcmode != 0 )
          mCurrModem.sendURC( "\r\nCONNECT 115200\r\n");
        else
          mCurrModem.sendURC( "\r\nCONNECT\r\n");
        mCurrModem.setPinState(0, true);
      }
    }
    return 0;
  }

  /**
   * Releases whichever link request mDunFeature records: stopUsingNetworkFeature for "enableDUN",
   * otherwise CGACT with 0 for the stored profile id. Both paths clear mDunFeature and
   * mAtcmdDunConnected first and then block for 2 seconds; with mDunFeature null it does nothing.
   */
  private void terminateDunlink() {
    if ("enableDUN".equals(mDunFeature)) {
      AtCommandLogUtil.logd(TAG, "stop using network ...");
      mAtcmdDunConnected = false ;
      mDunFeature = null ;
      mConnMgr.stopUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "enableDUN") ;
      // wait for the total stop of DUN
      SystemClock.sleep (2000);
    } else if ( mDunFeature != null ) { // via cgact, deactivate DUN profile
      ArrayList<String> cmds = new ArrayList<String>();
      cmds.add(PsdOemHandler.cmdStringCGACTS);
      cmds.add("0");
      cmds.add(mDunFeature);
      mDunFeature = null;
      mAtcmdDunConnected = false;
      if ( !PsdOemHandler.requestOemCommands( mCurrModem, PsdOemHandler.cmdIntegerCGACT_DUN, cmds )) {
        AtCommandLogUtil.loge(TAG, "requestOemCommands CGACT fail");
      }
      // wait for the total stop of DUN
      SystemClock.sleep (2000);
    }
  }

  /*
   * In online data mode: tear down the DUN link and pppd, then return to
   * command mode unless a SIGHUP was received. Otherwise ignore it.
   */
  private int terminateConn()
  {
    // Clearing the flag first makes later calls return at once, so MSG_STOP_DUN, NatUnset and
    // cleanUp can all call this without tearing down twice.
    if ( PsdAtManager.isOnline_data_mode() ) {
      PsdAtManager.setOnline_data_mode(false);

      if ( mDataThread != null ) {
        Looper looper = mDataThread.getLooper();
        // Quitting the looper drops pending keep-alive and timeout messages; the nulled handler
        // also makes sendDunLinkChanged ignore late link events.
        if (looper != null) looper.quit();
        mDataThread = null;
        mDataConnHandler = null;
      }

      terminateDunlink();

      try {
        mCurrModem.networkMgmtService.detachPppd(downLinkTty);
      } catch (IllegalStateException e) {
        AtCommandLogUtil.loge(TAG, "Failed to detach pppd.");
      } catch (RemoteException e) {
        AtCommandLogUtil.loge(TAG, "Remote exception to detach pppd.");
      }

      // After a SIGHUP the device is not reset and no NO CARRIER is sent; the DUN down broadcast
      // still goes out.
      if ( PsdAtManager.isRecv_sighup() ) {
        // do nothing special
      } else {
        try {
            mCurrModem.atdev.reset();
            mCurrModem.setPinState(0, false);
        } catch (AtDeviceException e) {
          AtCommandLogUtil.loge(TAG, "met AtDeviceException");
          // This return skips the command-mode switch and the down broadcast, though the online
          // flag is already cleared.
          return 1;
        }
        mCurrModem.setMode( ModemBase.MODEM_MODE.COMMAND_MODE );
        AtCommandLogUtil.logd(TAG, "Enter the modem mode switching to command line mode");
        mCurrModem.sendURC( "\r\nNO CARRIER\r\n");
      }

      Intent dunDown = new Intent("com.motorola.intent.action.ATCMD_DUN_DOWN");
      if(mCurrModem.atdev.getDeviceType() == 1){
        dunDown.putExtra("DevType", "USB");
      }else {
        dunDown.putExtra("DevType", "BTDUN");
      }
      mCurrModem.appcontext.sendBroadcast(dunDown);
    }
    return 0;
  }

  /**
   * Sets the SIGHUP flag only for the duration of terminateConn so that its reset and NO CARRIER
   * steps are skipped, then clears it. Outside online data mode it does nothing.
   */
  public void handleSighup() {
    if ( PsdAtManager.isOnline_data_mode() ) {
      PsdAtManager.setRecv_sighup(true);
      AtCommandLogUtil.logd(TAG, "handleSighup trigger terminateConn");
      sInstance.terminateConn();
      PsdAtManager.setRecv_sighup(false);
    }
  }

  private BroadcastReceiver connReceiver = new BroadcastReceiver()
  {
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
        AtCommandLogUtil.logw(TAG, "onReceived() called with " + intent);
        return;
      }

      NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
      if (info == null) {
        AtCommandLogUtil.loge(TAG, "No networkInfo in " + intent);
        return;
      }

      AtCommandLogUtil.logd(TAG, "Received CONNECTIVITY_ACTION, networkInfo= " + info);

      // Only DUN network changes are forwarded, with no interface name, so handleDunLinkChanged
      // looks the name up from the DUN link properties.
      if (info.getType()==ConnectivityManager.TYPE_MOBILE_DUN) {
        sendDunLinkChanged(info.isConnected(), null);
      }
    }
  };

  /**
   * Packs the event as arg1 1 or 0 and the interface name as obj, for example up on "x" gives
   * MSG_DUN_STATE with arg1 1 and obj "x".
   */
  private void sendDunLinkChanged(boolean isConnected, String knownIfName) {
    if ( mDataConnHandler != null ) {
      mDataConnHandler.sendMessage(mDataConnHandler.obtainMessage(MobileDataConnHandler.MSG_DUN_STATE, isConnected ? 1 : 0, 0, knownIfName));
    }
  }

  // Link events of a DUN connection set up via CGACT
  public void handleCgactResp( boolean up, String[] linkInfo ) {
    // Events are ignored unless a link request is outstanding. An up event needs at least five
    // fields and passes field 1 as the upstream interface. A down event maps field 0 through
    // getCid and reacts only for cid 1; Integer.valueOf throws NumberFormatException when that
    // field is not numeric.
    if ( mDunFeature != null ){
      if ( up ){
        if ((linkInfo == null) || (linkInfo.length < 5))
          AtCommandLogUtil.logd(TAG, "handleDunViaCgactLinkEvent, not enough link info");
        else
          sendDunLinkChanged(up, linkInfo[1]);
      } else {
        if ( linkInfo != null ) {
          int cid = PsdOemHandler.getCid(Integer.parseInt(linkInfo[0]));
          if ( cid == 1 ) {
            AtCommandLogUtil.logd(TAG, "DISCONNECTED trigger terminateConn");
            sendDunLinkChanged(up, null);
          }
        }
      }
    }
  }

  /**
   * Runs on mDataThread and serialises all link start, stop, state and keep-alive steps for one
   * session.
   */
  private final class MobileDataConnHandler extends Handler
  {
    public static final int MSG_DUN_STATE = 0;
    public static final int MSG_START_DUN = 1;
    public static final int MSG_STOP_DUN = 2;
    public static final int MSG_KEEP_ALIVE = 3;
    public static final int MSG_START_DUN_TIMEOUT = 4;

    /**
     * Keep-alive repeats every 20 seconds; a start request that has not reported a state change
     * within 120 seconds is stopped.
     */
    public static final int INTERVAL_KEEP_ALIVE = 20000;
    public static final int START_DUN_TIMEOUT_TIMER = 120000;

    public MobileDataConnHandler(Looper looper)
    {
      super(looper);
    }

    public void handleMessage(Message msg)
    {
      AtCommandLogUtil.logd(TAG, "Handling incoming message: " + msg);
      switch (msg.what) {
      default:
          return;
      case MSG_DUN_STATE:
        // A state report of either kind cancels the start timeout.
        removeMessages(MSG_START_DUN_TIMEOUT);
        handleDunLinkChanged(msg.arg1 == 1, (String)msg.obj);
        return ;
      case MSG_START_DUN:
        if (establishDunLink() != 0) {
          sendEmptyMessage(MSG_STOP_DUN);
        }
        return ;
      case MSG_STOP_DUN:
        removeMessages(MSG_KEEP_ALIVE);
        removeMessages(MSG_START_DUN_TIMEOUT);
        if (PsdAtManager.isOnline_data_mode()) {
          terminateConn();
        }
        return ;
      case MSG_KEEP_ALIVE:
        // Repeats the enableDUN request so the feature stays in use, then reschedules itself; only
        // MSG_STOP_DUN or quitting the looper ends this chain.
        int result = mConnMgr.startUsingNetworkFeature(
            ConnectivityManager.TYPE_MOBILE, "enableDUN");
        AtCommandLogUtil.logd(TAG, "Continue startUsingNetworkFeature:  result=" + result);
        sendMessageDelayed(obtainMessage(MSG_KEEP_ALIVE),
            INTERVAL_KEEP_ALIVE);
        return ;
      case MSG_START_DUN_TIMEOUT:
        AtCommandLogUtil.logd(TAG, "Timeout to estatblish DUN connection");
        sendEmptyMessage(MSG_STOP_DUN);
        return ;
      }
    }

    /**
     * Returns 0 when the request was issued and -1 on failure, which makes MSG_START_DUN send
     * MSG_STOP_DUN. With a DUN APN profile it uses the enableDUN feature; start result 0 means
     * already active and the current DUN state is applied at once, 1 means the request started and
     * a state event is awaited under the timeout. Without a profile, CGACT 1 is sent only when the
     * DUN APN is editable; otherwise it returns 0 without requesting anything.
     */
    private int establishDunLink() {
      if (PsdStateTracker.getInstance().isProfileExist("dun")) {
        mDunFeature = "enableDUN";
        int result = mConnMgr.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE,
            "enableDUN");
        switch (result) {
          case 0: // already active
            AtCommandLogUtil.logd(TAG, "connect is already active");
            sendMessageDelayed(obtainMessage(MSG_KEEP_ALIVE), INTERVAL_KEEP_ALIVE);
            NetworkInfo dunNetworkInfo = mConnMgr.getNetworkInfo(
                    ConnectivityManager.TYPE_MOBILE_DUN);
            if (dunNetworkInfo != null) {
              handleDunLinkChanged(dunNetworkInfo.isConnected(), null);
            } else {
              AtCommandLogUtil.loge(TAG, "getNetworkInfo fail");
              return -1;
            }
            break;
          case 1: // request started, wait for the timeout
            sendMessageDelayed(obtainMessage(MSG_START_DUN_TIMEOUT), START_DUN_TIMEOUT_TIMER);
            break;
          default:
            AtCommandLogUtil.loge(TAG, "startUsingNetworkFeature fail, ret=" + result);
            return -1;
        }
      } else {
        // if the apn is not readonly, try to establish data call via cgact
        if (isDunApnEditable ()) {
          ArrayList<String> cmds = new ArrayList<String>();
          cmds.add(PsdOemHandler.cmdStringCGACTS);
          cmds.add("1");
          // The profile id is stored before the command is sent, so handleCgactResp accepts the
          // link events that follow.
          mDunFeature = String.valueOf(PsdOemHandler.getProfileId(DUN_DEFAULT_CID));
          cmds.add(mDunFeature);
          if (!PsdOemHandler.requestOemCommands(mCurrModem, PsdOemHandler.cmdIntegerCGACT_DUN, cmds)) {
            AtCommandLogUtil.loge(TAG, "requestOemCommands CGACT fail");
            return -1;
          }
        }
      }
      return 0;
    }

    /**
     * Does nothing when no link was requested. A connected event starts keep-alive for enableDUN,
     * records the upstream interface, registers NetObserver once and attaches pppd; a disconnected
     * event stops the session.
     */
    public void handleDunLinkChanged(boolean isConnected, String knownIfName)
    {
      if (mDunFeature != null) {
        if (isConnected) {
          // the DUN connection is established, configure it
          if (mAtcmdDunConnected) {
            AtCommandLogUtil.logd(TAG, "ATCMD DUN already connected, return.");
            return;
          }
          mAtcmdDunConnected = true;
          // keep the DUN feature alive; a link set up through CGACT holds no feature
          if ("enableDUN".equals(mDunFeature))
            sendMessageDelayed(obtainMessage(MSG_KEEP_ALIVE),
                INTERVAL_KEEP_ALIVE);

          if (knownIfName == null) {
            mUpStreamIface = mConnMgr
                .getLinkProperties(ConnectivityManager.TYPE_MOBILE_DUN).getInterfaceName();
          } else
            mUpStreamIface = knownIfName;

          // Setup NAT on AP
          // Register to observe the android_netdev, then setup NAT after & queue len configured;
          // the observer an earlier session registered serves this one too, until cleanUp
          try{
            if (mNetObserver == null) {
              mNetObserver = new NetObserver();
              mCurrModem.networkMgmtService.registerObserver(mNetObserver);
            }
          }catch(RemoteException e){
            AtCommandLogUtil.loge(TAG, "Remote exception in register observer.");
          }

          // For an upstream interface named iface the DNS servers come from net.iface.dns1 and
          // net.iface.dns2, with the literal defaults used when a property is unset.
          String dnsPropPrefix = "net." + mUpStreamIface + ".dns";
          String dns1 = SystemProperties.get(dnsPropPrefix + "1", "8.8.8.8");
          String dns2 = SystemProperties.get(dnsPropPrefix + "2", "8.8.4.4");

          // Armed before attachPppd so that the interface pppd creates is the one interfaceAdded
          // records.
          mMonitorIface = true;
          try {
            mCurrModem.networkMgmtService.attachPppd(downLinkTty,
                "192.168.50.2", "192.168.50.1", dns1, dns2);
          } catch (IllegalStateException e) {
            AtCommandLogUtil.loge(TAG, "Failed to attach pppd.");
            sendEmptyMessage(MSG_STOP_DUN);
          } catch (RemoteException e) {
            AtCommandLogUtil.loge(TAG, "Remote exception to attach pppd.");
            sendEmptyMessage(MSG_STOP_DUN);
          }
        } else {
          AtCommandLogUtil.logd(TAG, "DISCONNECTED trigger terminateConn");
          sendEmptyMessage(MSG_STOP_DUN);
        }
      }
    }
  }

  /**
   * Second phase of NAT setup, run on mHandler 5 seconds after the interface appears. IP
   * forwarding is turned on before NAT is added.
   */
  private class NatSetup
  implements Runnable
  {
    private NatSetup()
    {
    }

    public void run()
    {
      if( mUpStreamIface == null ) {
        AtCommandLogUtil.loge(TAG, "mUpStreamIface is null, NatSetup fail");
      } else {
        try {
          AtCommandLogUtil.loge(TAG, "Enabling IP fowarding");
          mCurrModem.networkMgmtService.setIpForwardingEnabled(true);

          AtCommandLogUtil.loge(TAG,
              "Add NAT " + mIfaceInuse +
              " ==> " + mUpStreamIface);
          // The enableDUN path restricts NAT to the two /32 pppd peer addresses; the CGACT path
          // NATs the whole downstream interface.
          mNatBySubnet = "enableDUN".equals(mDunFeature);
          if (mNatBySubnet) {
            AtCommandLogUtil.logd(TAG, "Enabling Dun NAT");
            ArrayList<LinkAddress> result = Lists.newArrayList();

            InetAddress internalAddr = NetworkUtils.numericToInetAddress("192.168.50.2");
            InetAddress externalAddr = NetworkUtils.numericToInetAddress("192.168.50.1");
            result.add(new LinkAddress(internalAddr, 32));
            result.add(new LinkAddress(externalAddr, 32));
            mCurrModem.networkMgmtService.enableNatBySubnet(mIfaceInuse, mUpStreamIface, result.toArray(new LinkAddress[result.size()]));
          } else {
            AtCommandLogUtil.logd(TAG, "Enabling NAT");
            mCurrModem.networkMgmtService.enableNat(mIfaceInuse, mUpStreamIface);
          }

        } catch (IllegalStateException e) {
          AtCommandLogUtil.loge(TAG, "Failed to setup NAT.");
        } catch (RemoteException e) {
          AtCommandLogUtil.loge(TAG, "Remote exception to setup NAT.");
        }
      }
    }

  }

  /**
   * Undoes NatSetup in reverse order, NAT before forwarding, then ends the session if it is still
   * online, so the pppd interface going away hangs up the call.
   */
  private class NatUnset implements Runnable {
    // The removed interface, taken when the task is posted: interfaceRemoved resets the tracker's
    // mIfaceInuse to "none" right after posting it.
    private final String mIfaceInuse = PsdStateTracker.this.mIfaceInuse;
    // The modem as well: when the plug-in unloads, cleanUp clears the tracker's before this runs.
    private final ModemBase mCurrModem = PsdStateTracker.this.mCurrModem;

    @Override
    public void run() {
      if ( mCurrModem == null)
        AtCommandLogUtil.loge(TAG, "mCurrModem is null, NatUnset fail");
      else if ( mUpStreamIface == null )
        AtCommandLogUtil.loge(TAG, "mUpStreamIface is null, NatUnset fail");
      else {
        try {
          if (mNatBySubnet) {
            AtCommandLogUtil.logd(TAG, "Disabling Dun NAT");
            ArrayList<LinkAddress> result = Lists.newArrayList();

            InetAddress internalAddr = NetworkUtils.numericToInetAddress("192.168.50.2");
            InetAddress externalAddr = NetworkUtils.numericToInetAddress("192.168.50.1");
            result.add(new LinkAddress(internalAddr, 32));
            result.add(new LinkAddress(externalAddr, 32));
            mCurrModem.networkMgmtService.disableNatBySubnet(mIfaceInuse, mUpStreamIface,
                result.toArray(new LinkAddress[result.size()]));
          } else {
            AtCommandLogUtil.logd(TAG, "Disabling NAT");
            mCurrModem.networkMgmtService.disableNat(mIfaceInuse, mUpStreamIface);
          }
          AtCommandLogUtil.loge(TAG,
              "Delete NAT " + mIfaceInuse + " ==> " + mUpStreamIface);
          mCurrModem.networkMgmtService.setIpForwardingEnabled(false);
          AtCommandLogUtil.loge(TAG, "Disabling IP fowarding");
        } catch (IllegalStateException e) {
          AtCommandLogUtil.loge(TAG, "Failed to unset NAT.");
        } catch (RemoteException e) {
          AtCommandLogUtil.loge(TAG, "Remote exception to unset NAT.");
        }

        if ( PsdAtManager.isOnline_data_mode() ) {
          terminateConn();
        }
      }
    }
  }

  /**
   * Posted immediately when the pppd interface appears, ahead of the delayed NatSetup on the same
   * handler.
   */
  private class ConfigQueueLen implements Runnable {
    @Override
    public void run() {
      if( ( mIfaceInuse != null ) && ( mCurrModem != null ) && ( mCurrModem.networkMgmtService != null) ) {
        try {
          mCurrModem.networkMgmtService.configQueueLen(mIfaceInuse);
        } catch (IllegalStateException e) {
          AtCommandLogUtil.loge(TAG, "Failed to configure interface queue length");
        } catch (RemoteException e) {
          AtCommandLogUtil.loge(TAG, "Remote exception to configure queue length");
        }
      }
    }
  }

  /**
   * Callbacks arrive on a binder thread; only interfaceAdded and interfaceRemoved act, by updating
   * the interface fields and posting work to mHandler.
   */
  private class NetObserver extends
    INetworkManagementEventObserver.Stub
  {
    public void interfaceLinkStateChanged(String iface, boolean up) {
      AtCommandLogUtil.loge(TAG, "interfaceLinkStateChanged,iface " + iface + " up " + up);
    }

    // the first phase to setup NAT
    public void interfaceAdded(String iface)
    {
      AtCommandLogUtil.loge(TAG, "iface added " + iface);
      if (mMonitorIface)
      {
        mIfaceInuse = iface;
        mMonitorIface = false;

        AtCommandLogUtil.loge(TAG, "iface in use for dial-up " + mIfaceInuse);

        mHandler.post(new ConfigQueueLen());
        mHandler.postDelayed(new NatSetup(), 5000L);
      }
    }

    // the first phase to remove NAT
    public void interfaceRemoved(String iface) {
      AtCommandLogUtil.loge(TAG, "iface removed " + iface);
      // Only removal of the tracked downstream interface triggers NatUnset; resetting to "none"
      // makes a repeated removal event a no-op.
      if ( TextUtils.equals(iface, mIfaceInuse) ) {
        mHandler.post(new NatUnset());
        mIfaceInuse = "none";
      }
    }

    public void interfaceStatusChanged(String iface, boolean up) {
      AtCommandLogUtil.loge(TAG, "interfaceStatusChanged,iface " + iface + " up " + up);
    }

    public void limitReached(String limitName, String iface) {
      AtCommandLogUtil.loge(TAG, "limitReached,limitName " + limitName + " iface " + iface);
    }

    public void interfaceClassDataActivityChanged(int transportType, boolean active, long tsNanos, int uid) {}

    public void addressRemoved(String iface, LinkAddress address) {}

    public void addressUpdated(String iface, LinkAddress address) {}

    public void interfaceDnsServerInfo(String iface, long lifetime, String[] servers) {}

    public void routeUpdated(RouteInfo route) {}

    public void routeRemoved(RouteInfo route) {}
  }

  /**
   * Returns true when the SIM MCC/MNC property has four or fewer characters, so an unreadable
   * operator id sends establishDunLink to the enableDUN path. Otherwise it scans the carrier rows
   * for that operator and returns true on the first whose comma-separated type list contains
   * apnType; a null cursor or no rows gives false.
   */
  private boolean isProfileExist(String apnType) {
    if (apnType == null) return false;

    String mccmncOfUsim = SystemProperties.get("gsm.sim.operator.numeric");
    if (mccmncOfUsim==null || mccmncOfUsim.length()<=4) {
      AtCommandLogUtil.logd(TAG, "Unable to get MCC and MNC");
      return true;
    }

    String where = "numeric = ?";
    String[] projection = { "apn", "name", "type" };

    Cursor c = mCurrModem.contentReslv.query(Telephony.Carriers.CONTENT_URI,
        projection, where, new String[] { mccmncOfUsim }, null);
    if (c == null) {
      AtCommandLogUtil.logd(TAG, apnType + " profile is not found in Database!");
      return false;
    }
    if (c.getCount() < 1) {
      AtCommandLogUtil.logd(TAG, apnType + " profile is not found in Database!");
      c.close();
      return false;
    }

    boolean profile_exist = false ;
    for (boolean hasNext = c.moveToFirst();  hasNext; hasNext = c.moveToNext()) {
      String apn = c.getString(c.getColumnIndexOrThrow("apn"));
      String apnName = c.getString(c.getColumnIndexOrThrow("name"));
      String apnType_db = c.getString(c.getColumnIndexOrThrow("type"));
      AtCommandLogUtil.logd(TAG, "get one \"" + apnType_db + "\" profile exist, apn=" + apn + ",name=" + apnName);
      // apnType is inserted into the pattern unescaped; with "dun", "dun" and "default,dun,supl"
      // match while "dunx" does not.
      if (apnType_db != null && apnType_db.matches("(.*,)?" + apnType + "(,.*)?")) {
        profile_exist = true;
        break;
      } else {
        AtCommandLogUtil.logd(TAG, "not match " + apnType + ", ignore it");
      }
    }
    c.close();
    return profile_exist;
  }

  // Run in mDataThread
  private boolean isDunApnEditable() {
    int dun_apn_changable = 1 ;

    Cursor cur = null;
    try {
      cur = mCurrModem.contentReslv.query(Uri.parse("content://com.motorola.android.providers.settings/secure"),
        new String[] { "value" }, "name=?", new String[] { "dun_apn_changable" }, null);
      while( (cur != null) && cur.moveToNext() ) {
        dun_apn_changable = cur.getInt( cur.getColumnIndex("value") ) ;
      }
    } catch (SQLException e) {
      // keep the default value
    } finally {
      if (cur != null) {
        cur.close() ;
      }
    }
    return dun_apn_changable == 1 ;

  }

}
