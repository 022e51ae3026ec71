/*
 * Implements the modem that serves AT commands over the USB gadget serial node /dev/ttyGS0. The
 * constructor creates the device and a handler for modem-thread messages. initializeAtParser then
 * fills mAtCmds in three passes: basic commands, extended commands chosen by build type and
 * network type, and commands from plugin packages loaded by reflection. On tablet builds the
 * extended set is smaller, and only plugin commands named in tablet_cmd_in_plugin are accepted.
 * USBHandler turns message 2 into a PSD hang-up notice plus a device-info message to the owner,
 * and message 3 into a toast. Closing the device also broadcasts an intent.
 */
package com.motorola.atcmd;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.widget.Toast;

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
import com.motorola.atcmd.Extension.AtCSO;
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

public class UsbModem extends ModemBase {
    // plugin commands that are registered on tablet builds
    private static final String[] tablet_cmd_in_plugin = {
        "+CPOL",
        "+CTSA",
        "+CUSD",
        "+CGMI",
        "+CGMM",
        "+CGMR",
        "+CGACT",
        "+CGATT",
        "+CGDCONT",
        "+CGEQMIN",
        "+CGEQREG",
        "+CGQMIN",
        "+CGQREG",//QoS
        "+CMEE",
        "+CNMI",
        "+VZWAPNE",
        "+VZWMRUE",
        "+VZWMRUC",//VZW Custom command
    };

    /**
     * Installs USBHandler as mModemThreadHandler, so messages to the modem thread are handled by
     * the class below. It also creates the AtDevice for ttyGS0 with 1 as its second argument,
     * before any command table is built.
     */
    public UsbModem(Context context, PowerManager pm, Handler handler) {
        super(context, pm, handler);

        mModemThreadHandler = new USBHandler();

        mATDevice_name = "/dev/ttyGS0";
        atdev = new AtDevice(mATDevice_name, 1);
        AtCommandLogUtil.logd("ATCMD", "constructor finished");
    }

    /**
     * Handles messages sent to mModemThreadHandler. Only what values 2 and 3 do anything, and all
     * others fall through to the default and are ignored.
     */
    private final class USBHandler extends Handler {
        public USBHandler() {
         }
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // On 2, the PSD tracker is told of the hang-up first, if an instance exists. Then
                // the owner handler gets message 1 carrying a DeviceInfo whose device_type is "USB
                // MODEM", so the owner knows which device type reported it.
                case 2:
                    try{
                        PsdStateTracker psdTracker = PsdStateTracker.getInstance();
                        if(psdTracker != null)
                            psdTracker.handleSighup();

                        if (mOwnerHandler !=null) {
                            Message m = mOwnerHandler.obtainMessage(1);
                            DeviceInfo devInfo = new DeviceInfo();
                            devInfo.device_type = "USB MODEM";
                            m.obj=devInfo;
                            mOwnerHandler.sendMessage(m);
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    break;
                case 3:
                   // On 3, a long toast tells the user that dial-up networking is restricted. It
                   // is shown through appcontext.
                   Toast.makeText(appcontext, "Dial-up networking restricted. Cannot use this device as a modem.", Toast.LENGTH_LONG).show();
                   break;
                default:
                   break;
             }
        }
    }

    @Override
    public void closeATDev() {
        // Closes through the base class first, then broadcasts USB_ATCMD_DEV_CLOSED so other
        // components can learn the device is closed. The intent carries no extras.
        super.closeATDev();
        Intent intent = new Intent("com.motorola.intent.action.USB_ATCMD_DEV_CLOSED");
        appcontext.sendBroadcast(intent);
    }

    /**
     * Registers the basic commands, keyed by name without a '+' prefix. The same AtS class serves
     * both S-registers and is given the register number: key "S0" gets 0 and "S7" gets 7.
     */
    protected void initBasicATCommand() {

//basic command
        mAtCmds.put("D", new AtD(this));
        mAtCmds.put("H", new AtH(this));
        mAtCmds.put("A", new AtA(this));

        mAtCmds.put("RING", new AtRING(this));
        mAtCmds.put("L", new AtL(this));
        mAtCmds.put("M", new AtM(this));
        mAtCmds.put("S0", new AtS(this, 0));
        mAtCmds.put("V", new AtV(this));
        mAtCmds.put("X", new AtX(this));
        mAtCmds.put("&D", new AtAmpD(this));
        mAtCmds.put("E", new AtE(this));
        mAtCmds.put("S7", new AtS(this, 7));
    }

    protected void initExtensionATCommand() {
        // ro.build.characteristics selects the command set. An unset property yields an empty
        // string, which does not contain "tablet", so such builds get the phone set.
        String buildcharacter = SystemProperties.get("ro.build.characteristics");
        if(buildcharacter.contains("tablet")){
            AtCommandLogUtil.logd("ATCMD", "register tablet ext AT cmds");

            // Tablet builds get only these twenty commands, and the phone branch below also
            // registers every one of them.
            mAtCmds.put("+CBC", new AtCBC(this));       // Battery Charge
            mAtCmds.put("+CCLK", new AtCCLK(this));     // Clock
            mAtCmds.put("+CEER", new AtCEER(this));     // Extended Error Report
            mAtCmds.put("+CFUN", new AtCFUN(this));     // Set Phone Functionality
            mAtCmds.put("+CGSN", new AtCGSN(this));     // Request Product Serial Number Identification
            mAtCmds.put("+CIMI", new AtCIMI(this));     // Request International Mobile Subscriber Identity
            mAtCmds.put("+CKPD", new AtCKPD(this));     // Keypad Control
            mAtCmds.put("+CLAC", new AtCLAC(this));     // List All Available Commands
            mAtCmds.put("+CLCK", new AtCLCK(this));     // Facility Lock
            mAtCmds.put("+CMEC", new AtCMEC(this));     // Mobile Equipment Control Mode
            mAtCmds.put("+CMER", new AtCMER(this));     // Mobile Equipment Event Reporting
            mAtCmds.put("+CMOD", new AtCMOD(this));     // Call Mode
            mAtCmds.put("+COPS", new AtCOPS(this));     // Operator (PLMN) Selection
            mAtCmds.put("+CPAS", new AtCPAS(this));     // Phone Activity Status
            mAtCmds.put("+CPIN", new AtCPIN(this));     // Enter PIN
            mAtCmds.put("+CPWD", new AtCPWD(this));     // Change Password
            mAtCmds.put("+CREG", new AtCREG(this));     // Network Registration
            mAtCmds.put("+CRSM", new AtCRSM(this));     // Restricted SIM Access
            mAtCmds.put("+CSTA", new AtCSTA(this));     // Select Type of Address
            mAtCmds.put("+CSQ", new AtCSQ(this));       // Signal Quality Report
        }
        else {
            // These three are registered only when isCDMA is false. On CDMA builds they are absent
            // unless a plugin supplies them.
            if(isCDMA == false) {
                mAtCmds.put("+CLIP", new AtCLIP(this)); // Calling Line Identification Presentation
                mAtCmds.put("+CGCLASS", new AtCGCLASS(this));   // GPRS Type of Class
                mAtCmds.put("+CPBS", new AtCPBS(this)); // Select Phonebook Memory Storage
            }
            // Everything from here on is registered for every non-tablet build, whatever the value
            // of isCDMA.
            mAtCmds.put("+CHUP", new AtCHUP(this));
            mAtCmds.put("+CHLD", new AtCHLD(this));
            mAtCmds.put("+CLCC", new AtCLCC(this));

            // Extended ATs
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
            mAtCmds.put("+CPBF", new AtCPBF(this));
            mAtCmds.put("+CPBR", new AtCPBR(this));
            mAtCmds.put("+CPBW", new AtCPBW(this));
            mAtCmds.put("+CSIM", new AtCSIM(this));
            mAtCmds.put("+CEREG", new AtCEREG(this));
            mAtCmds.put("+CRSM", new AtCRSM(this));
            mAtCmds.put("+CSO", new AtCSO(this));
            mAtCmds.put("+CSS", new AtCSS(this));
        }
    }

    /**
     * For every plugin the manager finds, maps command names to class names and loads each class
     * through a PathClassLoader over the plugin's mSrcPath, with the app class loader as parent.
     * Each class is built through its public ModemBase constructor with this modem. Because this
     * pass runs after the basic and extension passes, a plugin entry with the same name replaces
     * the built-in handler. Reflection failures are logged per entry and the loop goes on.
     */
    protected void initPlugInATCommand() {
        Class commandClass;
        AtPluginMgr plugInMgr = new AtPluginMgr(appcontext);
        List<AtPluginInfo> plugInSet;
        plugInSet = plugInMgr.findAvaiablePlugins();

        // Without a parser the whole plugin pass is skipped.
        if (getAtParser() == null) {
            AtCommandLogUtil.loge("ATCMD", "Can't get the parser, break, fatal error.");
        } else {
            for (AtPluginInfo info : plugInSet) {
                Map<String, String> plugInMap;
                plugInMap = plugInMgr.getCommandMapFromPlugin(info);

                // A null map means the plugin's command list could not be obtained, so that plugin
                // is skipped.
                if (plugInMap == null) {
                    AtCommandLogUtil.loge("ATCMD", "Ignore bad AtCmd plugin");
                } else {
                    PathClassLoader loader = new PathClassLoader(info.mSrcPath,
                           appcontext.getClassLoader());
                    for (Map.Entry<String, String> entry : plugInMap.entrySet()) {
                        try {
                            commandClass = loader.loadClass(entry.getValue());
                            // The constructor is looked up before any existing handler is touched.
                            // A missing class or a class without a ModemBase constructor throws
                            // here and leaves the current registration as it was.
                            Constructor cons = commandClass
                                    .getConstructor(new Class[] {
                                            com.motorola.atcmd.base.ModemBase.class });

                            //check if a atcommand is already registered
                            AtCommandHandler old_handler = mAtCmds.get(entry.getKey());
                            // cleanUp() runs on a handler already registered under this name. This
                            // happens before the tablet check below decides whether the plugin's
                            // handler is put in.
                            if (old_handler != null) {
                                old_handler.cleanUp();
                            }

                            // Same tablet test as in initExtensionATCommand, read again for each
                            // plugin entry.
                            String buildcharacter = SystemProperties.get("ro.build.characteristics");
                            if(buildcharacter.contains("tablet")) {
                                boolean register_flag = false;
                                // Uses an exact, case-sensitive match against the list. For
                                // example, a plugin entry "+CMEE" is registered on a tablet
                                // because it is listed. An entry "+CSQ" is not listed, so it is
                                // dropped and the built-in +CSQ handler stays in the table.
                                for(int i=0;i<tablet_cmd_in_plugin.length;i++) {
                                    if(tablet_cmd_in_plugin[i].equals(entry.getKey()))
                                        register_flag = true;
                                }

                                if(register_flag) {
                                    AtCommandLogUtil.logv("ATCMD", "register tablet plugin's cmd:" + entry.getKey());
                                    mAtCmds.put(entry.getKey(), (AtCommandHandler) cons
                                            .newInstance(new Object[] { this }));
                                }
                            }else {
                                // Non-tablet builds register every plugin command, overriding any
                                // built-in handler with the same name.
                                mAtCmds.put(entry.getKey(), (AtCommandHandler) cons
                                        .newInstance(new Object[] { this }));
                            }

                        } catch (ClassNotFoundException ex) {
                            AtCommandLogUtil.loge("ATCMD", "Could not find plugin class", ex);
                        } catch (IllegalAccessException ex) {
                            AtCommandLogUtil.loge("ATCMD", "Could not create plugin instance", ex);
                        } catch (InstantiationException ex) {
                            AtCommandLogUtil.loge("ATCMD", "Could not create plugin instance", ex);
                        } catch (SecurityException ex) {
                            AtCommandLogUtil.loge("ATCMD", "Could not access to the plugin", ex);
                        } catch (NoSuchMethodException ex) {
                            AtCommandLogUtil.loge("ATCMD", "Could not find the onBind method from the plugin", ex);
                        } catch (IllegalArgumentException ex) {
                            AtCommandLogUtil.loge("ATCMD", "Invalid argument from the plugin", ex);
                        } catch (InvocationTargetException ex) {
                            AtCommandLogUtil.loge("ATCMD", "exception plugin", ex);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void initializeAtParser() {
        AtCommandLogUtil.logd("ATCMD", "init At Parser ");
        // The base setup runs before the three passes. Their order matters because each later put
        // under an existing name replaces the earlier handler, so plugins take precedence over
        // extensions and extensions over basic commands.
        super.initializeAtParser();

        initBasicATCommand();

        initExtensionATCommand();

        initPlugInATCommand();
    }
}
