/*
 * Runs a dial-up (DUN) data session for the AT command modem. activateDunCall checks the phone and
 * the tty, sets online data mode, sends CONNECT and starts a handler thread that asks
 * ConnectivityManager for the DUN feature. MobileDataConnHandler then drives the session through
 * message codes 0 to 4, attaching pppd once the DUN network connects and renewing the feature
 * every 20 seconds. NetObserver claims the next added interface as the dial-up link and posts
 * queue-length and NAT setup on mHandler; removing that interface unsets NAT and ends the session.
 * terminateConn undoes all of this, and the online-data flag in PsdAtManager guards it so its
 * teardown runs once per session.
 */
package com.motorola.atcmd.psd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.INetworkManagementEventObserver;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.android.internal.telephony.PhoneConstants;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.AtDeviceException;
import com.motorola.atcmd.base.ModemBase;

public class PsdStateTracker{

    /**
     * Created by getInstance(mb) and cleared by cleanUp, after which the next getInstance(mb)
     * builds a fresh tracker.
     */
    private static PsdStateTracker sInstance = null;
    /**
     * Armed just before pppd is attached; the next interfaceAdded event claims that interface as
     * mIfaceInuse and disarms it.
     */
    private boolean mMonitorIface = false;
    /**
     * Created in the constructor, so NAT and queue-length runnables run on the constructing
     * thread's looper, not on the data thread.
     */
    private Handler mHandler = null;
    private boolean mTermStarted = false;
    /**
     * Dial-up interface name seen by NetObserver; set back to "none" when that interface is
     * removed.
     */
    private String mIfaceInuse = "none";
    // Upstream interface
    private String mUpStreamIface = null;
    // DownLink Tty
    private String downLinkTty = null; 
	private ConnectivityManager mConnMgr = null;
    /**
     * Both are created per session in activateDunCall and dropped in terminateConn;
     * sendDunLinkChanged treats a null handler as no session running.
     */
    private HandlerThread mDataThread = null;
    private Handler mDataConnHandler = null;
    /**
     * Holds "enableDUN" from establishDunLink until terminateDunlink; the NAT code picks setDunNat
     * over enableNat while it is set, and handleDunLinkChanged ignores events while it is null.
     */
    private String mDunFeature = null;
    /**
     * Stops a second connected event from attaching pppd again in the same session.
     */
    private boolean mAtcmdDunConnected = false;
	private NetObserver mNetObserver = null;
    /**
     * Last service state from the listener; it stays null until the first callback, and while null
     * GSM activation fails.
     */
    private ServiceState serviceState = null;
	private ModemBase sCurrModem;
    private PhoneStateListener mPhoneStateListener=new PhoneStateListener(){
    	@Override
		public void onServiceStateChanged(ServiceState svState) {
		    AtCommandLogUtil.logd("ATCMD", "serviceState = " + svState);
		    serviceState =svState;          
        }
    }; 
	
    // Broadcast receiver for DUN state changes
    private BroadcastReceiver connReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only connectivity changes are handled; any other action is logged and dropped.
            if(!ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                AtCommandLogUtil.logw("ATCMD", "onReceived() called with " + intent);
                return;
            }

            NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (networkInfo == null) {
		AtCommandLogUtil.loge("ATCMD", "No networkInfo in " + intent);
                return;
            }

            AtCommandLogUtil.logd("ATCMD", "Received CONNECTIVITY_ACTION, networkInfo= " + networkInfo);
			// Only the DUN network type matters; its connected flag is forwarded to the data
			// thread.
			if(networkInfo.getType() == ConnectivityManager.TYPE_MOBILE_DUN){
                sendDunLinkChanged(networkInfo.isConnected());
            }
        }
    };


    // Configure the interface queue length 
    private class ConfigQueueLen implements Runnable {
        @Override
        public void run() {
	    // Failures are only logged; NAT setup is posted separately and does not wait on this.
	    if (mIfaceInuse != null && sCurrModem != null && sCurrModem.networkMgmtService!= null) {
                try {
                    sCurrModem.networkMgmtService.configQueueLen(mIfaceInuse);
                } catch (IllegalStateException e) {
                    AtCommandLogUtil.loge("ATCMD", "Failed to configure interface queue length");
                } catch (RemoteException e) {
                    AtCommandLogUtil.loge("ATCMD", "Remote exception to configure queue length");
                }
            }
        }
    }

    /**
     * Posted 5 seconds after the dial-up interface appears; it enables IP forwarding, then NAT
     * from that interface to the DUN upstream, using the DUN-specific call with fixed peer and
     * local addresses while the DUN feature is active.
     */
    private class NatSetup implements Runnable {
        @Override
        public void run() {
            // Does nothing but log unless both the modem and the upstream interface are known; the
            // upstream name is set in handleDunLinkChanged.
            if (sCurrModem == null) {
                AtCommandLogUtil.loge("ATCMD", "sCurrModem is null, NatSetup fail");
            } else if (mUpStreamIface == null) {
                AtCommandLogUtil.loge("ATCMD", "mUpStreamIface is null, NatSetup fail");
            } else {
		try {
                    AtCommandLogUtil.loge("ATCMD", "Enabling IP fowarding");
                    sCurrModem.networkMgmtService.setIpForwardingEnabled(true);
                    AtCommandLogUtil.loge("ATCMD", "Add NAT " + mIfaceInuse + " ==> " + mUpStreamIface);
		    if("enableDUN".equals(mDunFeature)) {
                		AtCommandLogUtil.logd("ATCMD", "Enabling Dun NAT");
                		sCurrModem.networkMgmtService.setDunNat(mIfaceInuse, mUpStreamIface,
                            		"192.168.50.2", "192.168.50.1", "enable");
	 		} else {
                		AtCommandLogUtil.logd("ATCMD", "Enabling NAT");
                		sCurrModem.networkMgmtService.enableNat(mIfaceInuse, mUpStreamIface);
			}
                } catch (IllegalStateException e) {
                    AtCommandLogUtil.loge("ATCMD", "Failed to setup NAT." );
                } catch (RemoteException e) {
                    AtCommandLogUtil.loge("ATCMD", "Remote exception to setup NAT.");
                }
            }
	}
    }

    /**
     * Reverses NatSetup in the opposite order, NAT first and then IP forwarding, and ends the
     * session if it is still in online data mode.
     */
    private class NatUnset implements Runnable {
        @Override
        public void run() {
            if (sCurrModem == null) {
                AtCommandLogUtil.loge("ATCMD", "sCurrModem is null, NatUnset fail");
            } else if (mUpStreamIface == null) {
                AtCommandLogUtil.loge("ATCMD", "mUpStreamIface is null, NatUnset fail");
            } else {
		try {
	    	    if("enableDUN".equals(mDunFeature)) {
                        AtCommandLogUtil.logd("ATCMD", "Disabling Dun NAT");
                        sCurrModem.networkMgmtService.setDunNat(mIfaceInuse, mUpStreamIface,
                            "192.168.50.2", "192.168.50.1", "disable");
	 	    } else {
                    	AtCommandLogUtil.logd("ATCMD", "Disabling NAT");
                    	sCurrModem.networkMgmtService.disableNat(mIfaceInuse, mUpStreamIface);
	 	    }

                    AtCommandLogUtil.loge("ATCMD", "Delete NAT " + mIfaceInuse + " ==> " + mUpStreamIface);
                    //Disable IP Forwarding
                    sCurrModem.networkMgmtService.setIpForwardingEnabled(false);
                    AtCommandLogUtil.loge("ATCMD", "Disabling IP fowarding");
                } catch (IllegalStateException e) {
                    AtCommandLogUtil.loge("ATCMD", "Failed to unset NAT." );
                } catch (RemoteException e) {
                    AtCommandLogUtil.loge("ATCMD", "Remote exception to unset NAT.");
                }

                 // Losing the interface ends a live session; once the session has ended the flag
                 // is false and this is skipped.
                 if (PsdAtManager.isOnline_data_mode() == true) {
                     terminateConn();
                }
            }
        }
    }

    /**
     * Registers for connectivity broadcasts and service-state updates; both stay active until
     * cleanUp undoes them.
     */
    private PsdStateTracker(ModemBase mb) 
    {
	sCurrModem = mb;
        IntentFilter netfilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        sCurrModem.appcontext.registerReceiver(connReceiver, netfilter);
        
        if (sCurrModem.telephonyManager != null) {
            sCurrModem.telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
        } else {
            AtCommandLogUtil.loge("ATCMD", "sCurrModem.telephonyManager == null" );
        }
	
        mHandler = new Handler();

        mConnMgr = (ConnectivityManager) sCurrModem.appcontext.getSystemService(
                Context.CONNECTIVITY_SERVICE);
    }

    /**
     * The argument is used only when no instance exists; later calls return the existing tracker,
     * even for a different modem.
     */
    public static PsdStateTracker getInstance(ModemBase mb) 
    {
        if(sInstance == null) {
	    sInstance = new PsdStateTracker(mb);
        }
        return sInstance;
    }
    
    /**
     * Returns null before the first getInstance(mb) and after cleanUp.
     */
    public static PsdStateTracker getInstance() 
    {
	 return sInstance;
    }

    /**
     * Ends any live session first, then unregisters both listeners and clears the singleton; the
     * order matters because terminateConn needs sCurrModem.
     */
    public void cleanUp() 
    {
	AtCommandLogUtil.logd("ATCMD", "PsdStateTracker Clean up");
        if(PsdAtManager.isOnline_data_mode() == true && sCurrModem != null) {
	    terminateConn();
	}

	sCurrModem.appcontext.unregisterReceiver(connReceiver);
	    PsdAtManager.setOnline_data_mode(false);
	if (sCurrModem.telephonyManager != null) {
            sCurrModem.telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        } else {
            AtCommandLogUtil.loge("ATCMD", "sCurrModem.telephonyManager == null , when PsdStateTracker cleanUp" );
        }
	sCurrModem = null;
	sInstance = null;
    }

    /**
     * The modem argument is not used; both call types share the same DUN path on the stored modem.
     */
    public int activateGPRSCall(ModemBase mb) 
    {
        // activate modem to start data session with device
        return activateDunCall();
    }
    
    public int activateCDMACall(ModemBase mb) 
    {
	return activateDunCall();
}

    /**
     * Every path returns 0; success or failure reaches the DTE as an AT result or URC instead.
     * Checks run in order: telephony is present, a GSM SIM is ready and in service, the modem is
     * not already in data mode, and the tty is known to the network service. Only then does the
     * session start.
     */
    private int activateDunCall() 
    {
        AtCommandLogUtil.logd("ATCMD", "enter activateDunCall");

	if (sCurrModem.telephonyManager == null) {
	    sCurrModem.sendAtCommandResult(new AtCommandResult(AtCommandResult.ERROR));
	    AtCommandLogUtil.logd("ATCMD","Telephony Manager Service is not Available!");
	    return 0;
	}
      // Only GSM phones get the SIM and service check; other phone types skip it.
      if(sCurrModem.telephonyManager.getPhoneType() ==  TelephonyManager.PHONE_TYPE_GSM){
		boolean pass= false;
		
		if(sCurrModem.telephonyManager != null && serviceState != null)
		{
			if(sCurrModem.telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY && serviceState.getState() ==  ServiceState.STATE_IN_SERVICE)
		    {
		    	pass = true; 
		    }
		}  	
		if(pass == false){
            sCurrModem.sendAtCommandResult(new AtCommandResult(AtCommandResult.ERROR));
	        AtCommandLogUtil.logd("ATCMD","UMTS Network is not Available");
	        return 0;
	    }
    }
	
	// A second dial while a session is live gets its own result code and a reject broadcast, and
	// the running session is left alone.
	if(PsdAtManager.isOnline_data_mode() == true) {
	    AtCommandLogUtil.logd("ATCMD", "atcmd already in data mode");
	     // Send result to DTE
         	sCurrModem.sendAtCommandResult(new AtCommandResult(7));
		 
		     // Broadcast intent for atcmd already in data mode
             Intent intent = new Intent("com.motorola.intent.action.ATCMD_DUN_REJECT");
	     // Device type 1 is tagged USB and any other type BTDUN, the same mapping used for the
	     // down broadcast.
	     if(sCurrModem.atdev.getDeviceType() == 1){
		intent.putExtra("DevType", "USB");
	     } else {
		intent.putExtra("DevType", "BTDUN");
	     }
	     sCurrModem.appcontext.sendBroadcast(intent);
	     return 0;
	}
	
        // Example: "/dev/ttyX" becomes "ttyX", the form compared against the names listTtys
        // returns.
        downLinkTty = sCurrModem.getDeviceName();
        if(downLinkTty.startsWith("/dev/")) {
            downLinkTty = downLinkTty.substring("/dev/".length());
        }
        AtCommandLogUtil.logd("ATCMD", "get downLinkTty=" + downLinkTty);
        // Stays false if the list lacks the name or the lookup throws.
        boolean ttyFound = false;
        try {
            String[] ttyList = sCurrModem.networkMgmtService.listTtys();
            for(String tty:ttyList) {
                AtCommandLogUtil.logv("ATCMD", "TTY:" + tty);
                if(TextUtils.equals(tty, downLinkTty)) {
                    ttyFound = true;
                    break;
                }
            }
        } catch (RemoteException e) {
            AtCommandLogUtil.loge("ATCMD", "Remote exception during getting tty list.");
        }
        // A RemoteException from listTtys also ends here, with ERROR to the DTE.
        if(!ttyFound) {
            AtCommandLogUtil.loge("ATCMD", "Not found tty:" + downLinkTty);
            sCurrModem.sendAtCommandResult(new AtCommandResult(AtCommandResult.ERROR));
            return 0;
        }

        // Set before the handler thread starts, so message 2 and NatUnset see the session as live;
        // terminateConn clears it.
        PsdAtManager.setOnline_data_mode(true);

        // A fresh thread for each session; terminateConn quits its looper.
        mDataThread = new HandlerThread("DataConnHandler");
        mDataThread.start();   
        if(mDataThread.getLooper() != null){  
            // Message 1 runs establishDunLink on the data thread, so the CONNECT below goes out
            // before that request completes.
            mDataConnHandler = new MobileDataConnHandler(mDataThread.getLooper());

            // Send message to start data connection process
            mDataConnHandler.sendEmptyMessage(1);
        }
		else{
			AtCommandLogUtil.logw("ATCMD", "mDataThread.getLooper() fail");
			// The flag is already set, so terminateConn runs its full teardown here.
			terminateConn();
		    return 0;
		}


            AtCommandLogUtil.logd("ATCMD", "Enter the modem mode switching to online data mode");

            sCurrModem.setMode(ModemBase.MODEM_MODE.DATA_MODE);

	    // A nonzero value under KEY_X selects the CONNECT form with a speed; the default of 0
	    // gives plain CONNECT.
	    int xvalue = (Integer) sCurrModem.getShareData(ModemBase.ShareDataKey.KEY_X, 0);
	    if(xvalue != 0) {
	        sCurrModem.sendURC("\r\nCONNECT 115200\r\n");
		} else {
            sCurrModem.sendURC("\r\nCONNECT\r\n");
	    }
      	          
	    // Set DCD to active
            sCurrModem.setPinState(0,true);

	return 0;
    }

    /**
     * Releases the DUN feature only if this session claimed it, then sleeps DELAY_TO_STOP_CONN_MGR
     * (2000 ms) on the calling thread; clearing mDunFeature also makes handleDunLinkChanged ignore
     * later events.
     */
    private void terminateDunlink() {
        if ("enableDUN".equals(mDunFeature)) {
            AtCommandLogUtil.logd("ATCMD", "stop using network ...");
            mDunFeature = null;
            mAtcmdDunConnected = false;
            mConnMgr.stopUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "enableDUN");
	    SystemClock.sleep(DELAY_TO_STOP_CONN_MGR);
        }
    }

    /**
     * Returns 1 only when the device reset throws, and in that case skips the mode switch, NO
     * CARRIER and the down broadcast; otherwise it returns 0, including when no session is live.
     */
    private int terminateConn() 
    {
        int commandResult = 0;

        // Clearing the flag first makes repeat calls from NatUnset, message 2, a hangup or cleanUp
        // do nothing.
        if(PsdAtManager.isOnline_data_mode() == true) {
            PsdAtManager.setOnline_data_mode(false);

	    // Unregistering first stops NetObserver callbacks for the rest of the teardown.
	    if (mNetObserver != null) {
		try {
	           sCurrModem.networkMgmtService.unregisterObserver(mNetObserver);
		} catch (RemoteException e) {
		  AtCommandLogUtil.loge("ATCMD", "Remote exception in unregister observer.");
		}
		mNetObserver = null;
	     }

             // Stop the handler loop
            if(mDataThread != null) {
                // Quitting the looper drops any pending renewal and timeout messages along with
                // the thread.
                Looper l = mDataThread.getLooper();
                if(l != null) {
                    l.quit();
                }
                mDataThread = null;
                mDataConnHandler = null;
            }

	    // Releases the DUN feature and may block for 2 seconds.
	    terminateDunlink();

	   // remove device binding
	   try {
	      sCurrModem.networkMgmtService.detachPppd(downLinkTty);
	    } catch (IllegalStateException e) {
	      AtCommandLogUtil.loge("ATCMD", "Failed to detach pppd.");
	    } catch (RemoteException e) {
	      AtCommandLogUtil.loge("ATCMD", "Remote exception to detach pppd.");
	     }

          // After a hangup the device is left as it is: no reset, DCD change, mode switch or NO
          // CARRIER, only the down broadcast.
          if(PsdAtManager.isRecv_sighup() == false) {
            // reset device
            try {
            sCurrModem.atdev.reset();

            // Set DCD to de-active
            sCurrModem.setPinState(0, false);

            } catch (AtDeviceException e) {
                // Cannot reset device
                AtCommandLogUtil.loge("ATCMD", "met AtDeviceException");
                commandResult = 1;
                return commandResult;
	        }
			
	        // Switch the modem to command mode
            sCurrModem.setMode(ModemBase.MODEM_MODE.COMMAND_MODE); 
	        AtCommandLogUtil.logd("ATCMD", "Enter the modem mode switching to command line mode");
			
            // Send NO CARRIER URC
            sCurrModem.sendURC("\r\nNO CARRIER\r\n");
	     }

            // Broadcast intent for disconnect result
            Intent intent = new Intent("com.motorola.intent.action.ATCMD_DUN_DOWN");
	    if(sCurrModem.atdev.getDeviceType() == 1){
	    	intent.putExtra("DevType", "USB");
	    } else {
		    intent.putExtra("DevType", "BTDUN");
	    }
            sCurrModem.appcontext.sendBroadcast(intent);
        }

        return commandResult;
    }

    /**
     * Sets the hangup flag only around terminateConn, so its reset and NO CARRIER steps are
     * skipped for this one call.
     */
    public void handleSighup()
    {
       // terminate the connection 
       if(PsdAtManager.isOnline_data_mode() == true) {
           PsdAtManager.setRecv_sighup(true);
           AtCommandLogUtil.logd("ATCMD", "handleSighup trigger terminateConn");
           sInstance.terminateConn();
	   PsdAtManager.setRecv_sighup(false);
       }
    }

    /**
     * Runs on the broadcast thread; events that arrive before a session starts or after teardown
     * are dropped because the handler is null.
     */
    private void sendDunLinkChanged(boolean isConnected) {
        // Send a message to handler if handler is already created
        Handler handler = mDataConnHandler;
        if(handler != null) {
            // Message 0 carries the connected flag boxed in obj, which handleMessage unboxes.
            handler.sendMessage(handler.obtainMessage(
                    0, isConnected));
        }
    }

    /**
     * A simple handler for processing data connection messages, such as
     * DUN link changes.
     */
    private final class MobileDataConnHandler extends Handler {
        // constructor
        public MobileDataConnHandler(Looper looper) {
            super(looper);
        }

        /**
         * Message codes: 1 starts the DUN request, 0 applies a link change and cancels the
         * timeout, 4 is the timeout, 3 renews the feature every 20 seconds, and 2 cancels 3 and 4
         * and ends the session.
         */
        @Override
        public void handleMessage(Message msg) {
            AtCommandLogUtil.logd("ATCMD", "Handling incoming message: " + msg);
            
            switch (msg.what) {
                case 1: { // activate DUN
                    if(establishDunLink() != 0) {
                        // Cannot establish the connection under the leveling
                        sendEmptyMessage(2);
                    }
                    break;
                }
                case 0: { // DUN link changed
                    // A link event, up or down, settles the request, so the 120-second timeout is
                    // dropped.
                    removeMessages(4);
                    handleDunLinkChanged((Boolean)msg.obj);
                    break;
                }
                case 4: { // DUN link timeout
                     AtCommandLogUtil.logd("ATCMD", "Timeout to estatblish DUN connection");
                    sendEmptyMessage(2);
                    break;
                }
                case 3: { // keep using the DUN feature
                    int result = mConnMgr.startUsingNetworkFeature(
                            ConnectivityManager.TYPE_MOBILE, "enableDUN");
                    AtCommandLogUtil.logd("ATCMD", "Continue startUsingNetworkFeature:  result=" + result);
                    // Reposts itself, so renewal repeats until message 2 removes it or the looper
                    // quits.
                    sendMessageDelayed(obtainMessage(3),
                            20000L);
                    break;
                }
                case 2: { // disconnect DUN
                    removeMessages(3);
                    removeMessages(4);

                    if(PsdAtManager.isOnline_data_mode() == true) {
                        terminateConn();
                    }
                    break;
                }
                default:
                    break;
            }
        }
        
        /**
         * Request to use the DUN network interface.
         *
         * @return 0 if request is successful, -1 otherwise
         */
        private int establishDunLink() {
	    // Example: APN_ALREADY_ACTIVE starts renewal and applies the current DUN state at once;
	    // APN_REQUEST_STARTED waits up to 120 seconds for a link event; any other result returns
	    // -1, which message 1 turns into a disconnect.
	    int failResult = -1;  
           // Set before the request so that handleDunLinkChanged accepts events and teardown
           // releases the feature.
           mDunFeature = "enableDUN"; 
           // Request to use the mobile DUN network interface.
           int result = mConnMgr.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE,
                    "enableDUN");
            switch(result) {
                case PhoneConstants.APN_ALREADY_ACTIVE: {
                    // The DUN network is already active
                    AtCommandLogUtil.logd("ATCMD", "connect is already active");
                    sendMessageDelayed(obtainMessage(3),
                            20000L);
                  NetworkInfo dunNetworkInfo = mConnMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_DUN);
                  if(dunNetworkInfo != null){
                  	 handleDunLinkChanged(dunNetworkInfo.isConnected());
                  }
             	  else{
                  	 AtCommandLogUtil.loge("ATCMD", "getNetworkInfo fail"); 
			 		 // Renewal is already scheduled at this point; the disconnect that follows
			 		 // removes it.
			 		 return failResult;
                    }	
                    break;
                }
                case PhoneConstants.APN_REQUEST_STARTED: {
                    //Hold the establish dun link
                    sendMessageDelayed(obtainMessage(4),
                                 120000L);
                    break;
                }
                default: {
                    AtCommandLogUtil.loge("ATCMD", "startUsingNetworkFeature fail, ret=" + result);
                    return failResult;
                }
            }
            return 0;
        }

        /**
         * Handles connection state change for the DUN.
         * 
         * @param isConnected True if the connection is active; otherwise, false.
         */
        public void handleDunLinkChanged(boolean isConnected) {
            // Ignored once teardown has cleared mDunFeature.
            if(mDunFeature != null){
                if(isConnected) {
                    if(mAtcmdDunConnected) {
                        AtCommandLogUtil.logd("ATCMD", "ATCMD DUN already connected, return");
                        return;
                    }
                    // Set before the attach so a repeat connected event returns early; renewal
                    // starts here when the request was still pending.
                    mAtcmdDunConnected = true;
                    sendMessageDelayed(obtainMessage(3),
                            20000L);
	                LinkProperties dunLinkProperties = mConnMgr.getLinkProperties(ConnectivityManager.TYPE_MOBILE_DUN);
	                if(dunLinkProperties == null) {
	                    // The DUN network went down again: end the session.
	                    sendEmptyMessage(2);
	                    return;
	                }
	                // Names the upstream interface that NatSetup and NatUnset route to.
	                mUpStreamIface = dunLinkProperties.getInterfaceName();

		    try {
                        // Registered before pppd is attached, so interfaceAdded sees the new
                        // dial-up interface.
                        mNetObserver = new NetObserver();
                        sCurrModem.networkMgmtService.registerObserver(mNetObserver);
	  	    } catch (RemoteException e) {
                        AtCommandLogUtil.loge("ATCMD", "Remote exception in register observer.");
		    }

		    // Example: an upstream named rmnet0 reads net.rmnet0.dns1 and net.rmnet0.dns2, falling
		    // back to DNS_1 and DNS_2 when they are unset.
		    String dnsPropPrefix = "net." + mUpStreamIface + ".dns";
                    String dns1 = SystemProperties.get(dnsPropPrefix + "1", DNS_1);
                    String dns2 = SystemProperties.get(dnsPropPrefix + "2", DNS_2);

                    // start monitor
                    mMonitorIface = true;

                   // bind pppd to the device
                    try {
                        // Any attach failure ends the session through message 2.
                        sCurrModem.networkMgmtService.attachPppd(downLinkTty, 
		    	    "192.168.50.2", "192.168.50.1",
			    dns1, dns2);
    	    	    } catch (IllegalStateException e) {
    	    		AtCommandLogUtil.loge("ATCMD", "Failed to attach pppd.");
    	    		sendEmptyMessage(2);
    	    	        } catch (RemoteException e) {
    	    		AtCommandLogUtil.loge("ATCMD", "Remote exception to attach pppd.");
    	    	     	    sendEmptyMessage(2);
    	    	 	}
                } else {     
		    // A down event, even before the first up, ends the session.
		    AtCommandLogUtil.logd("ATCMD", "DISCONNECTED trigger terminateConn");	      
	    	    sendEmptyMessage(2);
                }
            }
        }
    }

    /**
     * Fallbacks used only when the upstream interface has no DNS property.
     */
    private static final String DNS_1 = "8.8.8.8";
    private static final String DNS_2 = "8.8.4.4";
    /**
     * Milliseconds that terminateDunlink waits after releasing the feature.
     */
    private static final int DELAY_TO_STOP_CONN_MGR = 2000;

    /**
     * Only add and remove events act; the other callbacks log or do nothing.
     */
    private class NetObserver extends INetworkManagementEventObserver.Stub {
    	public void interfaceStatusChanged(String iface, boolean up) {
		AtCommandLogUtil.loge("ATCMD", "interfaceStatusChanged,iface:" + iface + " up:" + up);
	}
        public void interfaceRemoved(String iface) { 
		AtCommandLogUtil.loge("ATCMD", "iface removed " + iface);
		// Only the claimed dial-up interface triggers NatUnset on mHandler.
		if(TextUtils.equals(iface, mIfaceInuse)) {
			mHandler.post(new NatUnset());
			mIfaceInuse = "none";
		}
	}
        public void interfaceLinkStateChanged(String iface, boolean up) {
		AtCommandLogUtil.loge("ATCMD", "interfaceLinkStateChanged iface " + iface + " up " + up);
	}

        public void interfaceAdded(String iface) {
	    AtCommandLogUtil.loge("ATCMD", "iface added " + iface);
            // Claims only the first interface added after arming; later ones are ignored until the
            // next session arms it again.
            if(mMonitorIface == true) {
                mIfaceInuse = iface;
		mMonitorIface = false;
                // Queue length is set at once; NAT follows 5 seconds later.
                AtCommandLogUtil.loge("ATCMD", "iface in use for dial-up " + mIfaceInuse);

                // Setup queue length on the interface
                mHandler.post(new ConfigQueueLen());

		// Setup NAT
		mHandler.postDelayed(new NatSetup(), 5000L);
	    }
        }

        public void limitReached(String limitName, String iface) { 
	    AtCommandLogUtil.loge("ATCMD", "limitReached,limitName:"+limitName+" iface:"+iface);
	}
        public void addressUpdated(String iface, android.net.LinkAddress address) {}
        public void addressRemoved(String iface, android.net.LinkAddress address) {}
        public void interfaceClassDataActivityChanged(int transportType, boolean active, long tsNanos, int uid) {}
        public void interfaceDnsServerInfo(String iface, long lifetime, String[] servers) {}
        public void routeUpdated(android.net.RouteInfo route) {}
        public void routeRemoved(android.net.RouteInfo route) {}
    }
}
