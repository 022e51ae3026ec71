package com.motorola.atcmd.Extension;

import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.motorola.android.telephony.AtCmdCallbackListener;
import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandHandlerExtApi;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.ModemBase;

import java.util.BitSet;

public class AtCREG extends AtCommandHandler implements AtCommandHandlerExtApi {
    
    //Define the +CREG<stat> mappings
    final String STATE_NOT_REG          = "0";
    final String STATE_REG              = "1";
    final String STATE_SEARCH_TO_REG    = "2";
    final String STATE_REG_DENIED       = "3";
    final String STATE_UNKOWN           = "4";
    final String STATE_ROAMING          = "5";
    //Define the +CREG <n> mappings
    final int NETWORK_UNSOLICITED_RESULT_CODE_DISABLE = 0;
    final int NETWORK_UNSOLICITED_RESULT_CODE_ENABLE  = 1;
    final int NETWORK_LOCATION_UNSOLICITED_RESULT_CODE_ENABLE = 2;
    //Holds the +CREG values.
    private class SyncedData {
        /**
         * Mode 0 by default, so no URCs are sent until <n> is set.
         */
        private int mN         = 0;
        /**
         * <stat> reads as "4" until the first registration state arrives.
         */
        private String mStat    = STATE_UNKOWN;
        private String mLac     = "";
        private String mCi      = "";
        //-1 means the <act> is not available.
        private int mAct = -1;
    }
    //This variable has 'mN', 'mStat', 'mLac', 'mCi' and 'mAct' information about the +CREG
    private SyncedData mSyncedData = new SyncedData();
    
    //Define a flag indicates register status.
    private boolean mRegisterStatus = false;
    
    //Define a Callback to Phone framework through which the function you wished
    //to be called is defined;
    private AtCmdCallbackListener mAtCmdCallbackListener = new AtCmdCallbackListener() {
        
        /**
        * This function is called back with the raw network registration state.
        * Changed values are saved into mSyncedData and the unsolicited result code is sent.
        *@param rawNetworkRegisterState is a array of String: <stat>, <lac> and <ci>.
        */
        public void onRegistrationStateComplete(String[] rawNetworkRegisterState) {
            AtCommandLogUtil.logd("ATCMD", "enter onRegistrationStateComplete()");
            
            //If the AtCREG works and registered into the ATCMD framework will it do anything;
            if (!mRegisterStatus) {
                AtCommandLogUtil.logd("ATCMD", "Register status is not OK! do nothing except only return!");
                return;
            }
            if (rawNetworkRegisterState == null) {
                AtCommandLogUtil.logd("ATCMD", "rawNetworkRegisterState is null!");
                // A null array is treated as three null fields, so <stat> falls back to "4" and
                // <lac> and <ci> to empty strings.
                rawNetworkRegisterState = new String[] { null, null, null };
            } else {
                AtCommandLogUtil.logd("ATCMD", "rawNetworkRegisterState is not null!");
            }
            AtCommandLogUtil.logd("ATCMD", "rawNetworkRegisterState[0] = " + rawNetworkRegisterState[0] );
            AtCommandLogUtil.logd("ATCMD", "rawNetworkRegisterState[1] = " + rawNetworkRegisterState[1] );
            AtCommandLogUtil.logd("ATCMD", "rawNetworkRegisterState[2] = " + rawNetworkRegisterState[2] );
            
            //To save +CREG variable into the mSyncedData.
            synchronized (mSyncedData) {
                // Bit 0 = <stat>, 1 = <lac>, 2 = <ci>, 3 = <act>. sendIndicator relies on this
                // layout to decide which URC to send.
                BitSet valueChangeBitSet = new BitSet();
                valueChangeBitSet.clear();
                // A null <stat> always enters this block, because equals(null) is false. Inside,
                // bit 0 is set only when the stored value actually changes.
                if (!mSyncedData.mStat.equals(rawNetworkRegisterState[0])) {
                    AtCommandLogUtil.logd("ATCMD", "mSyncedData.mStat != rawNetworkRegisterState[0] ");
                    AtCommandLogUtil.logd("ATCMD", "mSyncedData.mStat = " + mSyncedData.mStat);
                    AtCommandLogUtil.logd("ATCMD", "rawNetworkRegisterState[0] = " + rawNetworkRegisterState[0]);
                    if (rawNetworkRegisterState[0] == null) {
                        AtCommandLogUtil.logd("ATCMD", "rawNetworkRegisterState[0] is a null reference!");
                        if (!mSyncedData.mStat.equals(STATE_UNKOWN)) {
                            mSyncedData.mStat = STATE_UNKOWN;
                            valueChangeBitSet.set(0);
                        }
                    } else if (rawNetworkRegisterState[0].equals(STATE_NOT_REG) || rawNetworkRegisterState[0].equals(STATE_REG)
                            || rawNetworkRegisterState[0].equals(STATE_SEARCH_TO_REG) || rawNetworkRegisterState[0].equals(STATE_REG_DENIED)
                            || rawNetworkRegisterState[0].equals(STATE_UNKOWN) || rawNetworkRegisterState[0].equals(STATE_ROAMING)) {
                        //If the <stat> is a legal value, here will configure the mSyncedData.mStat
                        mSyncedData.mStat = rawNetworkRegisterState[0];
                        // The outer check already showed the new <stat> differs, so any legal
                        // value is a change.
                        valueChangeBitSet.set(0);
                    } else {
                        AtCommandLogUtil.logd("ATCMD", "rawNetworkRegisterState[0] is a illegal value! So set the mSyncedData.mStat = " + STATE_UNKOWN);
                        if (!mSyncedData.mStat.equals(STATE_UNKOWN)) {
                            mSyncedData.mStat = STATE_UNKOWN;
                            valueChangeBitSet.set(0);
                        }
                    }
                }
                
                // equalsIgnoreCase(null) is false, so a null <lac> always counts as a change, even
                // when mLac is already empty. A difference only in letter case does not count.
                if (!mSyncedData.mLac.equalsIgnoreCase(rawNetworkRegisterState[1])) {
                    AtCommandLogUtil.logd("ATCMD", "mSyncedData.mLac != rawNetworkRegisterState[1] ");
                    AtCommandLogUtil.logd("ATCMD", "mSyncedData.mLac = " + mSyncedData.mLac);
                    AtCommandLogUtil.logd("ATCMD", "rawNetworkRegisterState[1] = " + rawNetworkRegisterState[1]);
                    if (rawNetworkRegisterState[1] == null) {
                        mSyncedData.mLac = "";
                    } else {
                        // Stored in upper case so the hex digits of <lac> are reported in one
                        // case, whatever case the modem sends.
                        mSyncedData.mLac = rawNetworkRegisterState[1].toUpperCase();
                    }
                    valueChangeBitSet.set(1);
                }
                if (!mSyncedData.mCi.equalsIgnoreCase(rawNetworkRegisterState[2])) {
                    AtCommandLogUtil.logd("ATCMD", "mSyncedData.mCi != rawNetworkRegisterState[2] ");
                    AtCommandLogUtil.logd("ATCMD", "mSyncedData.mCi = " + mSyncedData.mCi);
                    AtCommandLogUtil.logd("ATCMD", "rawNetworkRegisterState[2] = " + rawNetworkRegisterState[2]);
                    if (rawNetworkRegisterState[2] == null) {
                        mSyncedData.mCi = "";
                    } else {
                        mSyncedData.mCi = rawNetworkRegisterState[2].toUpperCase();
                    }
                    valueChangeBitSet.set(2);
                }
                // <act> does not come from the callback array; it is read from TelephonyManager at
                // the time of the callback.
                int tempAct = getAct();
                if (mSyncedData.mAct != tempAct) {
                    AtCommandLogUtil.logd("ATCMD", "mSyncedData.mAct != tempAct ");
                    AtCommandLogUtil.logd("ATCMD", "mSyncedData.mAct = " + mSyncedData.mAct);
                    AtCommandLogUtil.logd("ATCMD", "tempAct = " + tempAct);
                    mSyncedData.mAct = tempAct;
                    valueChangeBitSet.set(3);
                }
                
                // No URC is sent when none of the four values changed.
                if (!valueChangeBitSet.isEmpty()){
                    sendIndicator(valueChangeBitSet);
                }
            }//end of synchronized (mSyncedData) {}
        }
        
        /**
         * This function should be called when the network state changed.
         * at that time, this function will firstly called like this:
         *      modembase.networkService.getRawNetworkRegistrationState();
         * then onRegistrationStateComplete() will be called back.
         */
        @Override
        public void onNetworkStateChange() {
            AtCommandLogUtil.logd("ATCMD", "enter onNetworkStateChange()!");
            if(modembase.networkService == null) {
                AtCommandLogUtil.loge("ATCMD", "modembase.networkService is null!");
                return;
            }
            try {
                // The result is not returned here; it is delivered asynchronously to
                // onRegistrationStateComplete.
                modembase.networkService.getRawNetworkRegistrationState();
                AtCommandLogUtil.logd("ATCMD", "called: modembase.networkService.getRawNetworkRegistrationState()!");
            }catch(RemoteException e) {
                e.printStackTrace();
            }
        }
    };
    
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onServiceStateChanged (ServiceState serviceState) {
            // Registered in the constructor for service state and cell location changes; this
            // handler only logs.
            AtCommandLogUtil.logd("ATCMD", "enter onServiceStateChanged()! It is only a blank function!");
        }
    };
    
    
    /**
     * Sets the argument pattern for <n>, listens for service state and cell location
     * changes and enables location updates.
     */
    public AtCREG(ModemBase currModem) {
        super(currModem);
        // <n> must be a single digit 0, 1 or 2, matching the three modes handled in sendIndicator
        // and handleReadCommand.
        mArgRegularExpr = "[012]";
        // If modembase, telephonyManager or telephony is null, neither the listener nor location
        // updates are set up.
        if (modembase == null) {
            AtCommandLogUtil.loge("ATCMD", "modembase is null");
        } else if (modembase.telephonyManager == null) {
            AtCommandLogUtil.loge("ATCMD", "modembase.telephonyManager is null");
        } else if (modembase.telephony == null){
            AtCommandLogUtil.loge("ATCMD", "modembase.telephony is null");
        } else {
            // cleanUp undoes this listen and the location updates below.
            modembase.telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_CELL_LOCATION);
            try {
                modembase.telephony.enableLocationUpdates();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * This function registers the callback to the Phone framework and registers the atcmd "+CREG"
     * to ATCMD framework.
     */
    public void handlerDepsChanged() {
        // mRegisterStatus keeps the callback and "+CREG" from being registered twice when
        // dependencies change more than once.
        if (modembase.telephonyAtCmdService != null && modembase.networkService != null && !mRegisterStatus) {
            try {
                modembase.telephonyAtCmdService.registerCallback(0, mAtCmdCallbackListener.callback);
                AtCommandLogUtil.logd("ATCMD", " registerCallback for the telephonyAtCmdService service!");
            } catch (RemoteException e) {
                e.printStackTrace();
                AtCommandLogUtil.loge( "ATCMD", " RemoteException created in registerCallback for the telephonyAtCmdService service!");
                // Returning before the flag is set means the next dependency change tries the
                // whole registration again.
                return;
            }
            
            // Asks for the current raw state so the stored values are filled in. The answer
            // arrives later through onRegistrationStateComplete.
            mAtCmdCallbackListener.onNetworkStateChange();
            
            modembase.getAtParser().register( "+CREG", this );
            AtCommandLogUtil.logd("ATCMD", "registered into the atcmd fw!");
            mRegisterStatus = true;
        } else if ((modembase.telephonyAtCmdService == null || modembase.networkService == null) && mRegisterStatus) {
            // The callback can be unregistered only while the service still exists. The parser
            // entry is removed either way.
            if (modembase.telephonyAtCmdService != null) {
                try {
                    modembase.telephonyAtCmdService.unRegisterCallback( mAtCmdCallbackListener.callback );
                    AtCommandLogUtil.logd("ATCMD", " unRegisterCallback for the telephonyAtCmdService service!");
                } catch (RemoteException e) {
                    AtCommandLogUtil.loge( "ATCMD", " RemoteException created in unRegisterCallback for the telephonyAtCmdService service!");
                    e.printStackTrace();
                }
            }
            modembase.getAtParser().unregister( "+CREG" );
            AtCommandLogUtil.logd("ATCMD", "unregistered from the atcmd fw!");
            mRegisterStatus = false;
        }
    }
    
    /**
     * This function gets the network type and maps the value to the +CREG<act> field.
     * @return int type act.
     */
    private int getAct() {
        int networkType = modembase.telephonyManager.getNetworkType();
        AtCommandLogUtil.logd("ATCMD", "getAct(): networkType = " + networkType);
        int act;
        // GSM/UMTS-family types map to the <act> codes. CDMA, EVDO, unknown and any other type
        // give -1, which drops <act> from both the URC and the read response.
        switch(networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
                act = 0;
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                act = 3;
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                act = 2;
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                act = 4;
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                act = 5;
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                act = 6;
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            default:
                act = -1;
                break;
            }
        AtCommandLogUtil.logd("ATCMD", "getAct(): act = " + act);
        return act;
    }
    
    /*
     * This function sends out the unsolicited message.
     */
    private void sendIndicator(BitSet valueChangeBitSet) {
        AtCommandLogUtil.logd("ATCMD", "enter sendIndicator()");
        if (valueChangeBitSet == null) {
            AtCommandLogUtil.logd("ATCMD", "valueChangeBitSet is null!");
            return;
        }
        // mN selects the URC format. 0 sends nothing. 1 sends only <stat>, and only when it
        // changed. 2 adds location data while registered.
        switch(mSyncedData.mN) {
            //Network registration unsolicited result code disabled.
            case (NETWORK_UNSOLICITED_RESULT_CODE_DISABLE):
            //It will do nothing here.
            break;
            
            //Network registration unsolicited result code enabled. 
            case (NETWORK_UNSOLICITED_RESULT_CODE_ENABLE):
                AtCommandLogUtil.logd("ATCMD", "mSyncedData.mStat = " + mSyncedData.mStat);
                if (valueChangeBitSet.get(0)) {
                    modembase.sendURC("\r\n" + "+CREG: " + mSyncedData.mStat + "\r\n");
                }
                break;
            //Network registration and location information unsolicited result code enabled.
            case (NETWORK_LOCATION_UNSOLICITED_RESULT_CODE_ENABLE):
                AtCommandLogUtil.logd("ATCMD", "mSyncedData.mStat = " + mSyncedData.mStat);
                AtCommandLogUtil.logd("ATCMD", "mSyncedData.mLac = " + mSyncedData.mLac);
                AtCommandLogUtil.logd("ATCMD", "mSyncedData.mCi = " + mSyncedData.mCi);
                // Only home (1) or roaming (5) registration reports <lac>, <ci> and, when known,
                // <act>. A change to <act> alone triggers a URC only when <act> is available.
                if (mSyncedData.mStat.equals(STATE_REG) || mSyncedData.mStat.equals( STATE_ROAMING )) {
                    // <ci> is left-padded to 8 hex digits, e.g. "3C4D" becomes "00003C4D".
                    StringBuffer ciBuffer = formatCiTo4Bytes(mSyncedData.mCi);
                    //If the <act> is not-available.
                    if (mSyncedData.mAct == -1) {
                        if (valueChangeBitSet.get(0) || valueChangeBitSet.get(1) || valueChangeBitSet.get(2) ) {
                            modembase.sendURC("\r\n" + "+CREG: " + mSyncedData.mStat + "," + mSyncedData.mLac + "," + ciBuffer + "\r\n");
                        }
                    } else {   //If the <act> is available.
                        if (valueChangeBitSet.get(0) || valueChangeBitSet.get(1) || valueChangeBitSet.get(2) || valueChangeBitSet.get(3)) {
                            modembase.sendURC("\r\n" + "+CREG: " + mSyncedData.mStat + "," + mSyncedData.mLac + "," + ciBuffer + "," + mSyncedData.mAct + "\r\n");
                        }
                    }
                } else if (mSyncedData.mStat.equals(STATE_NOT_REG)||mSyncedData.mStat.equals(STATE_SEARCH_TO_REG)||mSyncedData.mStat.equals(STATE_REG_DENIED)||mSyncedData.mStat.equals(STATE_UNKOWN)) {
                    // While not registered, only a change of <stat> is reported, and without
                    // location fields.
                    if (valueChangeBitSet.get(0)) {
                        modembase.sendURC("\r\n" + "+CREG: " + mSyncedData.mStat + "\r\n");
                    }
                } else {
                    AtCommandLogUtil.logd("ATCMD", "mSyncedData.mStat = " + mSyncedData.mStat + ", it is not a illegal value.");
                }
                break;
        }
    }
    
    /**
     * This function is for define the READ action against the <COMMAND>? AT command.
     * @return It should returns an AtCommandResult object.
     */
    public AtCommandResult handleReadCommand() {
        AtCommandLogUtil.logd("ATCMD", "enter handleReadCommand()");
        String resp = null;
        int n;
        String stat;
        String lac;
        String ci;
        int act;
        synchronized (mSyncedData) {
            //Copy the register information into local variables
            n       = mSyncedData.mN;
            stat    = mSyncedData.mStat;
            lac     = mSyncedData.mLac;
            ci      = mSyncedData.mCi;
            act     = mSyncedData.mAct;
        }
        // Any other <n> leaves resp null, which becomes an empty response below.
        switch(n) {
        case (NETWORK_UNSOLICITED_RESULT_CODE_DISABLE):
        case (NETWORK_UNSOLICITED_RESULT_CODE_ENABLE):
            AtCommandLogUtil.logd("ATCMD", "n = " + n);
            AtCommandLogUtil.logd("ATCMD", "stat = " + stat );
            // E.g. n = 1 and stat "5" give "+CREG: 1,5".
            resp = "+CREG: " + n + "," + stat;
            break;
            
        case (NETWORK_LOCATION_UNSOLICITED_RESULT_CODE_ENABLE):
            AtCommandLogUtil.logd("ATCMD", "n = " + n );
            AtCommandLogUtil.logd("ATCMD", "stat = " + stat );
            AtCommandLogUtil.logd("ATCMD", "lac = " + lac );
            AtCommandLogUtil.logd("ATCMD", "ci = " + ci );
            AtCommandLogUtil.logd("ATCMD", "act = " + act );
            if (stat.equals(STATE_REG) || stat.equals(STATE_ROAMING)) {//If registered then show the lac and ci of base station in HEX format
                StringBuffer ciBuffer = formatCiTo4Bytes(ci);
                //If the <act> is not-available.
                if (act == -1) {
                    resp = "+CREG: " + n + "," + stat + "," + lac + "," + ciBuffer;
                } else {        //If the <act> is available.
                    // E.g. n = 2, stat "1", lac "1A2B", ci "3C4D" and act 2 give "+CREG:
                    // 2,1,1A2B,00003C4D,2".
                    resp = "+CREG: " + n + "," + stat + "," + lac + "," + ciBuffer + "," + act;
                }
            }else {    //If not then will not show the lac and ci
                resp = "+CREG: " + n + "," + stat;
            }
            break;
        }
        
        AtCommandLogUtil.logd("ATCMD", "resp = " + resp);
        if (resp == null) {
            resp = "";
        }
        return new AtCommandResult(resp);
    }
    
    /**
     * This function is for define the SET action against the <COMMAND>=<value> AT command.
     * @param args is an arrayobject which have parsed <value> of the <COMMAND>=<value>.
     *      In this function, you have to apply this <args> and do what you want with it;
     * @return Returns an AtCommandResult object.
     */
    public AtCommandResult handleSetCommand(Object[] args) {
        AtCommandResult result;
        // Anything other than an Integer is answered with result code 4 and leaves mN unchanged.
        if(args[0]!=null && args[0] instanceof Integer) {
            AtCommandLogUtil.logd("ATCMD","<n> is "+args[0]);
            synchronized(mSyncedData) {
                // The new mode takes effect for the next URC and the next read.
                mSyncedData.mN = (Integer) args[0];
            }
            result = new AtCommandResult(AtCommandResult.OK);
        } else {
            result = new AtCommandResult(AtCommandResult.ERROR);
        }
        return result;
    }
    
    /**
     * This function is for define the TEST action against the <COMMAND>=? AT command.
     * @return Returns an AtCommandResult object.
     */
    public AtCommandResult handleTestCommand() {
        // With the mode constants as defined this gives "+CREG: (0-2)".
        return new AtCommandResult("+CREG: " + "(0-" + NETWORK_LOCATION_UNSOLICITED_RESULT_CODE_ENABLE + ")");
    }
    
    //Pads the <ci> with leading zeros to 8 hex digits.
    private StringBuffer formatCiTo4Bytes(String ci) {
        AtCommandLogUtil.logd("ATCMD", "enter formatCiTo4Bytes()");
        StringBuffer ciBuffer;
        if (ci == null){
            AtCommandLogUtil.logd("ATCMD", "input a null String!");
            ciBuffer = null;
        } else {
            ciBuffer = new StringBuffer(ci);
            AtCommandLogUtil.logd("ATCMD", "ci.length() = " + ci.length());
            if (ci.length() < 8) {
                int i;
                // The bound uses ci, not the growing buffer, so it stays fixed at the number of
                // digits missing.
                for (i = 0; i < 8 - ci.length(); i++) {
                    ciBuffer.insert(0,"0");
                }
            } else {
                AtCommandLogUtil.logd("ATCMD", "ci.length() = " + ci.length() + " It is greater than 8 bytes!");
            }
        }
        return ciBuffer;
    }
    /**
     * This function clears up the caller's information and resources from ATCMD framework.
     * Unregisters the callback and the command, disables location updates and stops the listener.
     */
    @Override
    public void cleanUp() {
        AtCommandLogUtil.logd("ATCMD", "enter function cleanUp()");
        // Same teardown as in handlerDepsChanged, done only if registration had succeeded.
        if (mRegisterStatus) {
            if (modembase.telephonyAtCmdService != null) {
                try {
                    modembase.telephonyAtCmdService.unRegisterCallback( mAtCmdCallbackListener.callback );
                    AtCommandLogUtil.logd("ATCMD", " unRegisterCallback for the telephonyAtCmdService service!");
                } catch (RemoteException e) {
                    AtCommandLogUtil.loge( "ATCMD", " RemoteException created in unRegisterCallback for the telephonyAtCmdService service!");
                    e.printStackTrace();
                }
            }
            modembase.getAtParser().unregister( "+CREG" );
            AtCommandLogUtil.logd("ATCMD", "unregistered from the atcmd fw!");
            mRegisterStatus = false;
        }
        // Location updates and the listener are released whether or not registration ever
        // succeeded.
        if (modembase != null && modembase.telephony != null){
            try {
                modembase.telephony.disableLocationUpdates();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        if (modembase != null && modembase.telephonyManager != null) {
            modembase.telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        super.cleanUp();
    }
}
