package com.motorola.atcmd.Extension;

import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.ModemBase;

/*
**
** Purpose: Report the quality of signal strength
**
** Action:[ at+csq ]
** Test: [  at+csq=? ]
**
*******/

public class AtCSQ extends AtCommandHandler {

   /*********************************
   ** CTOR and DTOR.
   **
   ****/
   public AtCSQ(ModemBase currModem) {
      super(currModem);  // currModem is not expected to be null
      // On either early return the handler is neither registered nor listening.
      if (modembase == null) {
         AtCommandLogUtil.loge("ATCMD", "modembase is null");
         return;
      }
      if (modembase.telephonyManager == null) {
         AtCommandLogUtil.loge("ATCMD", "modembase.telephonyManager is null");
         return;
      }

      // Registration comes before listening starts, so until the first signal callback +CSQ
      // reports 99,99.
      modembase.getAtParser().register("+CSQ", this);  // register incoming message with the parser

      // now start listening for network signal strength
      modembase.telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
   }

   /***********************
   ** Data types/variables
   ***/

   private static class SyncedData {
       /**
        * 99 means unknown for both fields and is the value until the first valid update.
        */
       private int mAsu = 99;
       private int mBer = 99;
   }

   /**
    * Written by the signal callback and read by handleActionCommand; every access goes through
    * synchronized(mSyncedData).
    */
   private SyncedData mSyncedData = new SyncedData();

   private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
      @Override
      public void onSignalStrengthsChanged(SignalStrength signalStrength) {
         AtCommandLogUtil.logd("ATCMD", "enter onSignalStrengthChanged()");
         setlocalsignal(signalStrength);
      } /** end onSignalStrengthChanged() **/
   };   /** end PhoneStateListener **/

   /***********************
   ** Overriding public methods
   ****/

   @Override
   public AtCommandResult handleActionCommand() {
      // On CDMA the strength is read afresh for each command; on GSM the value cached by the last
      // callback is used.
      if (modembase.IsCDMA()) {
         AtCommandLogUtil.logd("ATCMD", "CDMA phone");
         setlocalsignal(modembase.telephonyManager.getSignalStrength());
      } else {
         AtCommandLogUtil.logd("ATCMD", "Add support Bit Error Rate");
      }
      String resp;
      synchronized (mSyncedData) {
         resp = "+CSQ: " + mSyncedData.mAsu + "," + mSyncedData.mBer;
      }
      return new AtCommandResult(resp);
   }// end of handleActionCommand

   @Override
   public AtCommandResult handleTestCommand() {
      return new AtCommandResult("+CSQ: (0-31,99),(0-7,99)");
   }

   @Override
   public void cleanUp() {
      AtCommandLogUtil.logd("ATCMD", "enter function cleanUp()");
      modembase.getAtParser().unregister("+CSQ");
      AtCommandLogUtil.logd("ATCMD", "unregistered from the atcmd fw!");
      if (modembase != null && modembase.telephonyManager != null) {
         // now stop listening for network signal strength
         modembase.telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
      }
      super.cleanUp();
   }

   public void setlocalsignal(SignalStrength signalStrength) {
      AtCommandLogUtil.logd("ATCMD", "enter local function setlocalsignal()");
      if (signalStrength == null) {
         AtCommandLogUtil.logd("ATCMD","signalStrength is null!");
      } else if (signalStrength.isGsm()) {
         // handling for GSM signal strength
         int asu = signalStrength.getGsmSignalStrength();
         int ber = signalStrength.getGsmBitErrorRate();
         synchronized (mSyncedData) {
           // Out-of-range values become 99, so the reply stays within the ranges given by
           // handleTestCommand.
           if (asu >= 0 && asu <= 31) {
               mSyncedData.mAsu = asu;
           } else {
             mSyncedData.mAsu = 99;
           }
           if (ber >= 0 && ber <= 7) {
               mSyncedData.mBer = ber;
           } else {
             mSyncedData.mBer = 99; // unknown value
           }
         } // end synchronized
      } else {
         AtCommandLogUtil.logd("ATCMD", "CSQ: CDMA/EVDO/LTE signal strength chances.");
         // handling for CDMA/EVDO/LTE signal strength
         int networkType = modembase.telephonyManager.getNetworkType();
         AtCommandLogUtil.logd("ATCMD", "getAct(): networkType = " + networkType);
         boolean validNetworkType = true;
         // On a network type not listed below, or with no reading for it, asu stays 99 (unknown).
         int dbm = 0; // local var to do the assignment
         int asu = 99; // local var to do the assignment
         switch(networkType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT: // fall through
            case TelephonyManager.NETWORK_TYPE_CDMA: 
               dbm = signalStrength.getCdmaDbm(); 
               break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0: // fall through
            case TelephonyManager.NETWORK_TYPE_EVDO_A: 
               dbm = signalStrength.getEvdoDbm(); 
               break;
            case TelephonyManager.NETWORK_TYPE_LTE:
               dbm = signalStrength.getLteSignalStrength();
               break;
            default:
               AtCommandLogUtil.logd("ATCMD","CSQ: not CDMA/EVDO/LTE network."); 
               validNetworkType = false;
         }
         AtCommandLogUtil.logd("ATCMD", "dbm = " + dbm); 

         if (validNetworkType && dbm != android.telephony.CellInfo.UNAVAILABLE) {
             // dBm is mapped to 0..31; the middle branch uses integer division that truncates
             // toward zero, e.g. -85 gives -42 + 56 = 14 and -54 gives 29.
             if (dbm < -113) {
                 asu = 0;
             } else if (dbm >=-113 && dbm < -111) {
                 asu = 1;
             } else if (dbm >= -53){
                 asu = 31;
             } else {
                 asu = (dbm / 2) + 56;
             }
             AtCommandLogUtil.logd("ATCMD", "asu = " + asu);
         }
         // Only asu is updated here; mBer keeps its last GSM value, or 99.
         synchronized (mSyncedData) {
             // NOTE: different from GSM signal strength, Bit Error Rate is left unchanged here
             mSyncedData.mAsu = asu;
         } // end synchronized
      }
   }
}
