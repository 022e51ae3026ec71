/*
 * Runs a started, unbound background service that creates one AT-command modem, chosen by the
 * action of its first start intent: a USB modem, a Bluetooth DUN modem on the path from the
 * DEVPATH extra, or a test modem. Modems report a disconnect through one shared handler as code 1
 * with a DeviceInfo naming their type. The handler then releases that modem, broadcasts a DUN-down
 * intent with the device kind, and stops the service if exit is allowed. Exit is allowed only
 * after a permission-protected stop broadcast has set the exit flag and each USB or BT DUN modem
 * still open reports its hang-up flow done. onDestroy releases every modem and clears the static
 * started flag, so a later start can launch a modem again.
 */
package com.motorola.atcmd;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;

import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.DeviceInfo;

/**
 * Owns at most one USB, one BT DUN and one UDP test modem. It starts them from start intents and stops
 * itself only after a stop intent has arrived and every open modem has finished its hang-up flow.
 */
public final class AtCommandService extends Service 
{
	/**
	 * Fetched in onCreate and handed to each modem constructor; the framework runs onCreate before
	 * onStart, so it is set before any modem is built.
	 */
	private PowerManager mPowerManager;			//system power mgr
	/**
	 * Each modem reference is null while no modem of that kind is open; the close methods reset it
	 * to null even if cleanup throws, and checkCanExit counts null as finished.
	 */
	private TestModem mTestModem = null; //test modem
	private UsbModem mUsbModem = null;   //usb modem
	private BTDunModem mBTDunModem = null; //bluetooth dun modem
	
	//sHasStarted is static, it is set on first launch and reset on service exit
	//Only the first start intent will launch a modem
	private static boolean sHasStarted = false;
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		// A null binder makes the service unbindable, so it is driven only by start intents and
		// the two stop broadcasts.
		return null;
	}

    //Handler of message from Modem on its connect status
    private final Handler mConnectedStatusHandler = new Handler() {

        // The handler is built with no explicit looper during field initialisation on the main
        // thread, so these messages run on the same thread as onStart, onDestroy and the receiver.
        public void handleMessage(Message msg) 
        {  
            DeviceInfo args=null;
            
            // A message object that is not a DeviceInfo makes this cast throw ClassCastException
            // before the null check is reached.
            args = (DeviceInfo) msg.obj;
            
            switch (msg.what) 
            {
                case 1: // modem disconnected
                {
                    if(args == null)
                    {
                        AtCommandLogUtil.logd("ATCMD", "Error: args == null");
                        return;
                    }
                    
                    // device_type must be non-null; a DeviceInfo without a type makes the equals
                    // calls below throw. A type matching neither string is only logged.
                    AtCommandLogUtil.logd("ATCMD", "device type = "+args.device_type);
                    if(args.device_type.equals("USB MODEM"))
                    {
                    	
                        AtCommandLogUtil.logd("ATCMD", "USB Modem disconnected");
                        // Closing first sets mUsbModem to null, so the checkCanExit call below no
                        // longer waits on the USB modem.
                        closeUsbModem();

                        String devt = "USB";
                        Intent intent = new Intent("com.motorola.intent.action.ATCMD_DUN_DOWN");
                        intent.putExtra("DevType", devt);
                        sendBroadcast(intent);
                        
                        // The service stops here only if a stop broadcast already set
                        // mIntentTriggerExit and any BT DUN modem still open reports its hang-up
                        // flow done. A disconnect with no prior stop leaves the service running.
                        if(checkCanExit())
                        {
                        	stopSelf();
                        	AtCommandLogUtil.logd("ATCMD", "ATCMD Service Exit");
                        }
                    }
                    else if(args.device_type.equals("BT MODEM"))
                    {
                        AtCommandLogUtil.logd("ATCMD", "BT Modem disconnected");
                        closeBTDunModem();

                        String devt = "BTDUN";
                        Intent intent = new Intent("com.motorola.intent.action.ATCMD_DUN_DOWN");
                        intent.putExtra("DevType", devt);
                        sendBroadcast(intent);
                        if(checkCanExit())
                        {
                        	stopSelf();
                        	AtCommandLogUtil.logd("ATCMD", "ATCMD Service Exit");
                        }
                    }
                } break;
                
                default:
                    break;
            }
        } 
    };
   

	//Only when the stop intent is received we need to wait for the hang-up flow before stopping this service
    private volatile boolean mIntentTriggerExit = false;
    
	@Override
	public void onCreate() {
		super.onCreate();        
        mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        //Intent registration
		IntentFilter atcmd_intent = new IntentFilter();
		atcmd_intent.addAction("com.motorola.intent.action.USB_ATCMD_SERVICE_STOP_OR_CLOSEDEV");
		atcmd_intent.addAction("com.motorola.intent.action.BT_ATCMD_SERVICE_STOP_OR_CLOSEDEV");
		// Only senders holding the ATCMD permission can deliver these stop actions. The null
		// scheduler makes onReceive run on the main thread.
		registerReceiver(mIntentReceiver, atcmd_intent, "com.motorola.atcmd.permission.ATCMD", null);
        
        AtCommandLogUtil.logd("ATCMD", "onCreate AT CMD Service");
	}
    
	@Override
	public void onStart(Intent intent, int startId) {
		
		if(!sHasStarted)
		{
	        AtCommandLogUtil.logd("ATCMD", "Starting AT CMD Service");
	        // The flag is set before the intent is examined, so a null intent, an unknown action
	        // or a BT start without extras still uses up the single allowed start. No modem can be
	        // launched until onDestroy resets the flag.
	        sHasStarted = true;
			if(intent != null)
			{
				String action = intent.getAction();
				if(action != null)
				{
					if(action.equals("com.motorola.intent.action.USB_ATCMD_SERVICE_START"))
					{
						AtCommandLogUtil.logd("ATCMD", "receive USB_ATCMD_SERVICE_START_INTENT, launch USB MODEM");
			            startUsbModem();
					}
					else if(action.equals("com.motorola.intent.action.BT_ATCMD_SERVICE_START"))
					{
						AtCommandLogUtil.logd("ATCMD", "receive BT_ATCMD_SERVICE_START_INTENT, launch BT DUN MODEM");
						Bundle extras = intent.getExtras();
						// Without extras no BT DUN modem is created, yet the service stays started
						// with no modem open.
						if(extras != null)
						{
							String atdev = extras.getString("DEVPATH");
							AtCommandLogUtil.logd("ATCMD", "BT Dev name is:"+atdev);
							startBTDunModem(atdev);
						}
					}
					else if(action.equals("com.motorola.intent.action.TEST_ATCMD_SERVICE_START"))
					{
						AtCommandLogUtil.logd("ATCMD", "receive TEST_ATCMD_SERVICE_START_INTENT, launch TEST MODEM");
						// The test modem is created directly, without the null guard the other two
						// start methods use.
						mTestModem = new TestModem(this, mPowerManager, mConnectedStatusHandler);
						mTestModem.startEventThread();
					}
				}
			}
			else
			{
				AtCommandLogUtil.logd("ATCMD", "Error: intent = null");
			}
		}
		else
		{
			AtCommandLogUtil.logw("ATCMD", "AT CMD Service has started! Reject this start request!");
		}
	}

	@Override
	public void onDestroy() 
	{
        AtCommandLogUtil.logd("ATCMD", "onDestroy AT CMD Service");
		super.onDestroy();
		
		//Unregister intent
		unregisterReceiver(mIntentReceiver);
		closeUsbModem();
		closeBTDunModem();
		closeTestModem();
		AtCommandLogUtil.logd("ATCMD", "set sHasStarted = false");
		sHasStarted = false;
	}    

	private void startUsbModem()
	{
		// Keeps at most one USB modem; a repeat call only logs.
		if(mUsbModem == null)
		{
    		//Create USB Modem
    		mUsbModem  = new UsbModem(this, mPowerManager, mConnectedStatusHandler);
    		if(mUsbModem != null)
    		{
				AtCommandLogUtil.logd("ATCMD", "call start usbmodem thread");
    			mUsbModem.startEventThread();
				AtCommandLogUtil.logd("ATCMD", "finished call start usbmodem thread");
    		}
		}
		else
		{
			AtCommandLogUtil.logd("ATCMD", "mUsbModem != null");
		}
	}
	
	private void closeUsbModem()
	{
		if(mUsbModem != null)
		{
    		//Release Usb Modem
			try{
				AtCommandLogUtil.logd("ATCMD", "Begin cleanup");
				// cleanUp runs before stopEventThread. If cleanUp throws, stopEventThread is
				// skipped, but the finally block still drops the reference.
				mUsbModem.cleanUp();
				AtCommandLogUtil.logd("ATCMD", "end cleanup");
				mUsbModem.stopEventThread();
			}catch(Exception e)
			{
				e.printStackTrace();
			}finally{
				
				mUsbModem = null;
			}
		}				
	}
	
	private void startBTDunModem(String atName)
	{
		if(mBTDunModem == null)
		{
    		//Create BT DUN Modem
    		mBTDunModem  = new BTDunModem(this, mPowerManager, atName, mConnectedStatusHandler);
    		if(mBTDunModem != null)
    		{
				AtCommandLogUtil.logd("ATCMD", "call start mBTDunModem");
    			mBTDunModem.startEventThread();
				AtCommandLogUtil.logd("ATCMD", "finished call start mBTDunModem thread");
    		}
		}
		else
		{
			AtCommandLogUtil.logd("ATCMD", "mBTDunModem != null");
		}
	}
	private void closeBTDunModem()
	{
		if(mBTDunModem != null)
		{
    		//Release BT DUN Modem
			try{
				AtCommandLogUtil.logd("ATCMD", "Begin cleanup");
				mBTDunModem.cleanUp();
				AtCommandLogUtil.logd("ATCMD", "end cleanup");
				mBTDunModem.stopEventThread();
			}catch(Exception e)
			{
				e.printStackTrace();
			}finally{
				mBTDunModem = null;
			}
		}				
	}

	private void closeTestModem()
	{
		if(mTestModem != null)
		{
			try{
				mTestModem.cleanUp();
				mTestModem.stopEventThread();
			}catch(Exception e)
			{
				e.printStackTrace();
			}finally{
				mTestModem = null;
			}
		}
	}

    private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() 
    {
         
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            String action = intent.getAction();
                    
            if(action != null) {
                AtCommandLogUtil.logd("ATCMD", "Receive Intent:"+action);


                // The exit flag is set before the hang-up is triggered, so a disconnect message
                // that arrives afterwards can finish the stop.
                if (action.equals("com.motorola.intent.action.USB_ATCMD_SERVICE_STOP_OR_CLOSEDEV"))
                {
                	mIntentTriggerExit = true;
                	boolean needCleanup = false;
                	
                	if(mUsbModem!=null)
                	{
                		// A true result is taken to mean a hang-up flow is under way; the service
                		// then waits for the modem's disconnect message to stop it, rather than
                		// stopping here.
                		needCleanup = mUsbModem.triggerHangUp();
                	}
                	
                    // With no USB modem open, needCleanup stays false and the service stops at
                    // once, provided any BT DUN modem is absent or done.
                    if(!needCleanup && checkCanExit())
                    {
            	   		stopSelf();
                    	AtCommandLogUtil.logd("ATCMD", "ATCMD Service Exit");
                    }
                }
                else if(action.equals("com.motorola.intent.action.BT_ATCMD_SERVICE_STOP_OR_CLOSEDEV"))
                {

                	mIntentTriggerExit = true;
                	boolean needCleanup = false;
                	
                	if(mBTDunModem!=null)
                	{
                		needCleanup = mBTDunModem.triggerHangUp();
                	}
                	
                    if(!needCleanup && checkCanExit())
                    {
            	   		stopSelf();
                    	AtCommandLogUtil.logd("ATCMD", "ATCMD Service Exit");
                    }
                }
            }
        }
            
    };
    
    private boolean checkCanExit()
    {
    	// Example: after a stop, with mUsbModem null and a BT DUN modem still open whose flow is
    	// not done, this returns false. Once the BT disconnect closes that modem, it returns true.
    	return mIntentTriggerExit && (mUsbModem==null || mUsbModem.getSigHupFlowDone()) && (mBTDunModem==null || mBTDunModem.getSigHupFlowDone()); 
    }
    

}
