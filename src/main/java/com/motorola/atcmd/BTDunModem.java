/*
 * Builds the AT-command modem for a Bluetooth DUN link. The constructor records the device path
 * given by the service, opens an AtDevice on it and installs its own handler for the modem thread.
 * Parser initialisation adds basic commands, then extension commands, leaving out three when
 * isCDMA is set, and then handlers loaded from installed plugins. Each handler is put into mAtCmds
 * under its command name. A hang-up message, code 2, makes the handler notify the PSD state
 * tracker and send code 1, tagged BT MODEM, to the owner handler, which the service treats as a
 * disconnect.
 */
package com.motorola.atcmd;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import com.motorola.atcmd.Basic.AtA;
import com.motorola.atcmd.Basic.AtAmpD;
import com.motorola.atcmd.Basic.AtD;
import com.motorola.atcmd.Basic.AtE;
import com.motorola.atcmd.Basic.AtH;
import com.motorola.atcmd.Basic.AtL;
import com.motorola.atcmd.Basic.AtM;
import com.motorola.atcmd.Basic.AtRING;
import com.motorola.atcmd.Basic.AtS;
import com.motorola.atcmd.Basic.AtV;
import com.motorola.atcmd.Basic.AtX;
import com.motorola.atcmd.Extension.AtCBC;
import com.motorola.atcmd.Extension.AtCCFC;
import com.motorola.atcmd.Extension.AtCCLK;
import com.motorola.atcmd.Extension.AtCCWA;
import com.motorola.atcmd.Extension.AtCEER;
import com.motorola.atcmd.Extension.AtCEREG;
import com.motorola.atcmd.Extension.AtCFUN;
import com.motorola.atcmd.Extension.AtCGCLASS;
import com.motorola.atcmd.Extension.AtCGSMS;
import com.motorola.atcmd.Extension.AtCGSN;
import com.motorola.atcmd.Extension.AtCHLD;
import com.motorola.atcmd.Extension.AtCHUP;
import com.motorola.atcmd.Extension.AtCIMI;
import com.motorola.atcmd.Extension.AtCIND;
import com.motorola.atcmd.Extension.AtCKPD;
import com.motorola.atcmd.Extension.AtCLAC;
import com.motorola.atcmd.Extension.AtCLCC;
import com.motorola.atcmd.Extension.AtCLCK;
import com.motorola.atcmd.Extension.AtCLIP;
import com.motorola.atcmd.Extension.AtCLIR;
import com.motorola.atcmd.Extension.AtCLVL;
import com.motorola.atcmd.Extension.AtCMEC;
import com.motorola.atcmd.Extension.AtCMEE;
import com.motorola.atcmd.Extension.AtCMER;
import com.motorola.atcmd.Extension.AtCMGD;
import com.motorola.atcmd.Extension.AtCMGF;
import com.motorola.atcmd.Extension.AtCMGL;
import com.motorola.atcmd.Extension.AtCMGR;
import com.motorola.atcmd.Extension.AtCMGS;
import com.motorola.atcmd.Extension.AtCMGW;
import com.motorola.atcmd.Extension.AtCMOD;
import com.motorola.atcmd.Extension.AtCMSS;
import com.motorola.atcmd.Extension.AtCMUT;
import com.motorola.atcmd.Extension.AtCNMI;
import com.motorola.atcmd.Extension.AtCNUM;
import com.motorola.atcmd.Extension.AtCOPS;
import com.motorola.atcmd.Extension.AtCPAS;
import com.motorola.atcmd.Extension.AtCPBF;
import com.motorola.atcmd.Extension.AtCPBR;
import com.motorola.atcmd.Extension.AtCPBS;
import com.motorola.atcmd.Extension.AtCPBW;
import com.motorola.atcmd.Extension.AtCPIN;
import com.motorola.atcmd.Extension.AtCPMS;
import com.motorola.atcmd.Extension.AtCPWD;
import com.motorola.atcmd.Extension.AtCRC;
import com.motorola.atcmd.Extension.AtCREG;
import com.motorola.atcmd.Extension.AtCRSM;
import com.motorola.atcmd.Extension.AtCSCS;
import com.motorola.atcmd.Extension.AtCSIM;
import com.motorola.atcmd.Extension.AtCSMS;
import com.motorola.atcmd.Extension.AtCSQ;
import com.motorola.atcmd.Extension.AtCSS;
import com.motorola.atcmd.Extension.AtCSTA;
import com.motorola.atcmd.Extension.AtCVHU;
import com.motorola.atcmd.Extension.AtFCLASS;
import com.motorola.atcmd.Extension.AtGCAP;
import com.motorola.atcmd.Extension.AtVGR;
import com.motorola.atcmd.Extension.AtVGT;
import com.motorola.atcmd.Extension.AtVTD;
import com.motorola.atcmd.Extension.AtVTS;
import com.motorola.atcmd.Extension.AtXGMI;
import com.motorola.atcmd.Extension.AtXGMM;
import com.motorola.atcmd.Extension.AtXGMR;
import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtDevice;
import com.motorola.atcmd.base.DeviceInfo;
import com.motorola.atcmd.base.ModemBase;
import com.motorola.atcmd.pluginMgr.AtPluginInfo;
import com.motorola.atcmd.pluginMgr.AtPluginMgr;
import com.motorola.atcmd.psd.PsdStateTracker;

import dalvik.system.PathClassLoader;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

/**
 * The set of commands registered depends on isCDMA and on which plugins are installed when the
 * parser is initialised.
 */
public class BTDunModem extends ModemBase 
{
	public BTDunModem(Context context, PowerManager pm, String ATDevName, Handler handler) 
	{
	    super(context,pm,handler);
	    // The no-argument Handler binds to the looper of the constructing thread; the service
	    // builds this modem on its main thread.
	    mModemThreadHandler = new BTDunHandler();

	    mATDevice_name = ATDevName;
	    // The path comes from the DEVPATH extra of the start intent; Bundle.getString gives null
	    // if that extra is missing, and that null is passed on here.
	    atdev = new AtDevice(mATDevice_name,2);

	    AtCommandLogUtil.logd("ATCMD", "constructor BTModem finished");
	}
	
	@Override
	protected void initializeAtParser() {
		AtCommandLogUtil.logd("ATCMD", "init At Parser ");
		// The base initialisation runs first because the plugin step below checks getAtParser and
		// gives up without a parser.
		super.initializeAtParser();
		initBasicATCommand();
		initExtensionATCommand();
		// Init the plug-in command handler
		initPlugInATCommand();
	}
	/**
	 * Keys are command names without the AT prefix. S0 and S7 share the AtS class and are told
	 * apart by the register number passed to it.
	 */
	protected void initBasicATCommand() {
		mAtCmds.put("D", new AtD(this));
		mAtCmds.put("H", new AtH(this));
		mAtCmds.put("A", new AtA(this));
		mAtCmds.put("RING", new AtRING(this));
		mAtCmds.put("L", new AtL(this));
		mAtCmds.put("M", new AtM(this));
		mAtCmds.put("S0", new AtS(this,0));
		mAtCmds.put("V", new AtV(this));
		mAtCmds.put("X", new AtX(this));
	    
	    mAtCmds.put("&D", new AtAmpD(this));
		mAtCmds.put("E", new AtE(this));

		mAtCmds.put("S7", new AtS(this,7));

	}
	
	protected void initExtensionATCommand() {
		// Under CDMA, +CLIP, +CGCLASS and +CPBS are not put into the table; every other extension
		// command below is registered whatever isCDMA is.
		if(!isCDMA) {
			mAtCmds.put("+CLIP", new AtCLIP(this));
			mAtCmds.put("+CGCLASS", new AtCGCLASS(this));
			mAtCmds.put("+CPBS", new AtCPBS(this));
		}

	    mAtCmds.put("+CHUP", new AtCHUP(this));
	    mAtCmds.put("+CHLD", new AtCHLD(this));
	    mAtCmds.put("+CLCC", new AtCLCC(this));
	    mAtCmds.put("+CFUN", new AtCFUN(this));
	    mAtCmds.put("+CVHU", new AtCVHU(this));

	    mAtCmds.put("+CIMI", new AtCIMI(this));

	    mAtCmds.put("+CPAS", new AtCPAS(this));
	    mAtCmds.put("+COPS", new AtCOPS(this));

	    mAtCmds.put("+CLCK", new AtCLCK(this));
	    mAtCmds.put("+CPWD", new AtCPWD(this));
	    mAtCmds.put("+CREG", new AtCREG(this));
	    mAtCmds.put("+CPIN", new AtCPIN(this));
	    mAtCmds.put("+CMEC", new AtCMEC(this));
	    mAtCmds.put("+CSTA", new AtCSTA(this));
	    mAtCmds.put("+CEER", new AtCEER(this));
	    mAtCmds.put("+CMEE", new AtCMEE(this));

	    mAtCmds.put("+CMOD", new AtCMOD(this));
	    mAtCmds.put("+CRC", new AtCRC(this));
	    mAtCmds.put("+FCLASS", new AtFCLASS(this));
	    mAtCmds.put("+CCFC", new AtCCFC(this));
	    mAtCmds.put("+CCWA", new AtCCWA(this));
	    mAtCmds.put("+CNUM", new AtCNUM(this));
	    mAtCmds.put("+CLIR", new AtCLIR(this));
	    mAtCmds.put("+CMSS", new AtCMSS(this));
	    mAtCmds.put("+CMGF", new AtCMGF(this));
	    mAtCmds.put("+CPMS", new AtCPMS(this));
	    mAtCmds.put("+CMGD", new AtCMGD(this));
	    mAtCmds.put("+CMGL", new AtCMGL(this));
	    mAtCmds.put("+CMGR", new AtCMGR(this));
	    mAtCmds.put("+CMGS", new AtCMGS(this));
	    mAtCmds.put("+CMGW", new AtCMGW(this));
		mAtCmds.put("+CGSMS", new AtCGSMS(this));
		mAtCmds.put("+CSMS", new AtCSMS(this));
		mAtCmds.put("+CMER", new AtCMER(this));

	    mAtCmds.put("+CNMI", new AtCNMI(this));

	    mAtCmds.put("+CKPD", new AtCKPD(this));
	    mAtCmds.put("+CIND", new AtCIND(this));
	    mAtCmds.put("+CLVL", new AtCLVL(this));
	    mAtCmds.put("+CMUT", new AtCMUT(this));
	    mAtCmds.put("+VGR", new AtVGR(this));
	    mAtCmds.put("+VGT", new AtVGT(this));
	    mAtCmds.put("+VTS", new AtVTS(this));
	    mAtCmds.put("+VTD", new AtVTD(this));

	    mAtCmds.put("+CGSN", new AtCGSN(this));
	    mAtCmds.put("+CSQ", new AtCSQ(this));

	    mAtCmds.put("+CLAC", new AtCLAC(this));

		mAtCmds.put("+XGMI", new AtXGMI(this));
		mAtCmds.put("+XGMM", new AtXGMM(this));
	    mAtCmds.put("+XGMR", new AtXGMR(this));
	    mAtCmds.put("+CSCS", new AtCSCS(this));

	        mAtCmds.put("+GCAP", new AtGCAP(this));

	        mAtCmds.put("+CBC", new AtCBC(this));
	        mAtCmds.put("+CCLK", new AtCCLK(this));
	    	// The phonebook read, find and write handlers are registered under CDMA too; of the
	    	// phonebook commands only +CPBS depends on isCDMA.
	    	mAtCmds.put("+CPBF", new AtCPBF(this));
	    	mAtCmds.put("+CPBR", new AtCPBR(this));
	    	mAtCmds.put("+CPBW", new AtCPBW(this));
	    	mAtCmds.put("+CSIM", new AtCSIM(this));
	    	mAtCmds.put("+CEREG", new AtCEREG(this));
	    	mAtCmds.put("+CRSM", new AtCRSM(this));
	    	mAtCmds.put("+CSS", new AtCSS(this));
		}

	/**
	 * 
	 * PlugIn the defined at command. 
	 * Loads the command handlers provided by the available plugins.
	 */
	protected void initPlugInATCommand() {
		// Get all the available plugins.
		AtPluginMgr primgr = new AtPluginMgr(appcontext);
		// Each plugin info supplies a source path for class loading and, through the manager, a
		// map from command name to handler class name.
		List<AtPluginInfo> piList = primgr.findAvaiablePlugins();

		PathClassLoader cl;
		
		// Without a parser no handler can be registered.
		if(this.getAtParser() == null){
			AtCommandLogUtil.loge("ATCMD", "Can't get the parser, break, fatal error.");
			return ;
		}
		// Register the command handlers of each plugin.
		for(AtPluginInfo pi : piList){
			Map<String /*cmd*/, String /*handler class name*/ > m = primgr.getCommandMapFromPlugin(pi);
			// A null map marks the plugin as bad; it is skipped without creating a class loader
			// for it.
			if(null != m){
				// Each plugin gets its own loader, parented to the app's loader, so its classes
				// can resolve AtCommandHandler and ModemBase from this app.
				cl = new PathClassLoader(pi.mSrcPath, appcontext.getClassLoader());
				
				for(Map.Entry<String, String> oe : m.entrySet()){
					try {
						@SuppressWarnings("unchecked")
						Constructor<AtCommandHandler> ct = 
							(Constructor<AtCommandHandler>) cl.loadClass(oe.getValue()).getConstructor(ModemBase.class);
						mAtCmds.put(oe.getKey(),  ct.newInstance(this));
					} catch (ClassNotFoundException e) {
						AtCommandLogUtil.loge("ATCMD", "Could not find plugin class", e);
					} catch (IllegalAccessException e) {
						AtCommandLogUtil.loge("ATCMD", "Could not create plugin instance", e);
					} catch (InstantiationException e) {
						AtCommandLogUtil.loge("ATCMD", "Could not create plugin instance", e);
					} catch (SecurityException e) {
						AtCommandLogUtil.loge("ATCMD", "Could not access to the plugin", e);
					} catch (NoSuchMethodException e) {
						AtCommandLogUtil.loge("ATCMD", "Could not find the onBind method from the plugin", e);
					} catch (IllegalArgumentException e) {
						AtCommandLogUtil.loge("ATCMD", "Invalid argument from the plugin", e);
					} catch (InvocationTargetException e) {
						AtCommandLogUtil.loge("ATCMD", "exception plugin", e);
					}
				}
			}else{
				AtCommandLogUtil.loge("ATCMD", "Ignore bad AtCmd plugin");
			}
		}

	}
	private final class BTDunHandler extends Handler {

		public void handleMessage(Message msg) 
		{
			switch (msg.what) {
			// Code 2 is the only message this handler acts on; any other code is ignored.
			case 2: // modem hang-up signal
	            try {
	                // The tracker singleton may be null, in which case only the owner is notified.
	                PsdStateTracker stracker = PsdStateTracker.getInstance();
	                if(stracker != null)
	                {
	                	stracker.handleSighup();
	                }

	                if(mOwnerHandler!=null)
	                {
		            	// The owner gets code 1 with device_type set to BT MODEM, the exact values
		            	// the service's disconnect handler checks before closing this modem and
		            	// maybe stopping.
		            	Message connMsg = mOwnerHandler.obtainMessage(1);
		                DeviceInfo info = new DeviceInfo();
		                info.device_type = "BT MODEM";
		                connMsg.obj = info;
		                mOwnerHandler.sendMessage(connMsg);
	                }
	            }
	            catch (Exception e) {
	                e.printStackTrace();
	            }break;
	        }
		}
	}

}
