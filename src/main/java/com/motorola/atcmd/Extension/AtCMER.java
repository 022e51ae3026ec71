/*
 * Reports phone-state changes as CIEV unsolicited results and stores the +CMER configuration in
 * the shared AtSmsUtil singleton. A phone-state listener, a battery receiver, an SMS-full receiver
 * and a call-state Handler each fetch the current CMER and CIEV records from AtSmsUtil when an
 * event arrives. Each compares a freshly derived indicator value with the cached one, writes the
 * new value back, and sends "CIEV: <order>,<value>" only when mode or indi is non-zero. The
 * constructor only builds these sources. handlerDepsChanged attaches them and registers "+CMER"
 * once modembase.callStates exists, and detaches them when it is gone. The set command parses its
 * arguments into a fresh zeroed CMER record that replaces the stored one.
 */
package com.motorola.atcmd.Extension;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandHandlerExtApi;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.AtSmsUtil;
import com.motorola.atcmd.base.CallStates;
import com.motorola.atcmd.base.ModemBase;

import java.util.ArrayList;

/**
 * <p>Following command are handled here:
 * <UL>
 * <LI>+CMER={[<mode>],[<keyp>],[<disp>],[<ind>],[<bfr>]}</LI>
 * <LI>+CMER?</LI>
 * <LI>+CMER=?</LI>
 * </UL>
 * Indicator changes are reported as CIEV unsolicited results.
 */
public class AtCMER extends AtCommandHandler implements AtCommandHandlerExtApi {
    /**
     * True between the attach and detach branches of handlerDepsChanged. It also tells cleanUp
     * whether there is anything to unregister.
     */
    private boolean mReady = false;
    /**
     * Order numbers written as the first field of each CIEV report; for example, a signal change
     * sends "CIEV: 5,<level>".
     */
    private final int INDICATOR_ORDER_VOICE_MAIL_MSG = 1;
    private final int INDICATOR_ORDER_SERVICE_ABILITY_MSG = 2;
    private final int INDICATOR_ORDER_CALL_STATUS_MSG = 3;
    private final int INDICATOR_ORDER_ROAM_STATUS_MSG = 4;
    private final int INDICATOR_ORDER_SIGNAL_QUALITY_MSG = 5;
    private final int INDICATOR_ORDER_CALLSETUP_STATUS_MSG = 6;
    private final int INDICATOR_ORDER_SMS_FULL_MSG = 7;
    private final int INDICATOR_ORDER_BATTERY_LEVEL_MSG = 8;
    private final int INDICATOR_ORDER_CALL_HELD_MSG = 9;
    private PhoneStateListener listener;
    private final BroadcastReceiver battReceiver;
    private final BroadcastReceiver smsfunllReceiver;
    private final Handler mHandler;
    /**
     * Singleton holding both the CMER configuration and the cached CIEV indicator values that
     * every callback compares against.
     */
    private AtSmsUtil mAtSmsUtilApi;
    public AtCMER(ModemBase mb) {
        super(mb);
        listener = new PhoneStateListener() {

            @Override
            public void onServiceStateChanged(ServiceState state) {
            // The records are fetched at event time, so a +CMER set made since the last event
            // takes effect for this report.
            AtSmsUtil.CMER cmer = mAtSmsUtilApi.getCMERconfig();
            AtSmsUtil.CIEV ciev = mAtSmsUtilApi.getCIEVConfig();
            AtCommandLogUtil.logd("ATCMD",
                    "recieve service state change notification.");
            int Service, roam;
            // Every state other than in-service reports service 0.
            if (ServiceState.STATE_IN_SERVICE == state.getState()) {
                Service = 1;
            }
            else
                Service = 0;
            if (Service != ciev.service) {
                ciev.service = Service;
                // The cache is written even when reporting is off, so a change that happened while
                // reports were disabled is not sent later. Only a new change produces a URC.
                mAtSmsUtilApi.updateCIEVConfig(ciev);
                if (cmer.mode != 0 || cmer.indi != 0)
                    modembase
                            .sendURC("CIEV: " + INDICATOR_ORDER_SERVICE_ABILITY_MSG + ","
                                    + Service + "\r\n");

            }
            if (state.getRoaming() == false)
                roam = 0;
            else
                roam = 1;
            if (roam != ciev.roam) {
                ciev.roam = roam;
                mAtSmsUtilApi.updateCIEVConfig(ciev);
                // Returning here skips only the roam URC, because both the service and roam cache
                // updates have already been made.
                if (cmer.mode == 0 && cmer.indi == 0)
                    return;
                modembase
                        .sendURC("CIEV: " + INDICATOR_ORDER_ROAM_STATUS_MSG + ","
                                + roam + "\r\n");
            }
            }
            @Override
            public void onSignalStrengthChanged(int asu) {
                AtSmsUtil.CMER cmer = mAtSmsUtilApi.getCMERconfig();
                AtSmsUtil.CIEV ciev = mAtSmsUtilApi.getCIEVConfig();
                AtCommandLogUtil.logd("ATCMD",
                        "recieve singal strength change notification.signal asu is "+asu);
                // ASU is bucketed into 0-5 before the comparison, so ASU swings within one bucket
                // produce no update and no report.
                int signal = getSingalInd(asu);
                if (signal != ciev.signal) {
                    ciev.signal = signal;
                    mAtSmsUtilApi.updateCIEVConfig(ciev);
                    if (cmer.mode == 0 && cmer.indi == 0)
                        return;
                    modembase
                            .sendURC("CIEV: " + INDICATOR_ORDER_SIGNAL_QUALITY_MSG
                                    + "," + signal +"\r\n");
                }

            }
            @Override
            public void onMessageWaitingIndicatorChanged(boolean mwi) {
            AtSmsUtil.CMER cmer = mAtSmsUtilApi.getCMERconfig();
            AtSmsUtil.CIEV ciev = mAtSmsUtilApi.getCIEVConfig();
            AtCommandLogUtil.logd("ATCMD",
                    "recieve voice mail indicator change notification.");
            int Mwi = -1;
            if (mwi == false)
                Mwi = 0;
            else
                Mwi = 1;
            if (Mwi != ciev.voiceMail) {
                ciev.voiceMail = Mwi;
                mAtSmsUtilApi.updateCIEVConfig(ciev);
                if (cmer.mode == 0 && cmer.indi == 0)
                    return;
                modembase
                        .sendURC("CIEV: " + INDICATOR_ORDER_VOICE_MAIL_MSG + ","
                                + Mwi +"\r\n");
            }
            }
        };

       battReceiver = new BroadcastReceiver() {
       @Override
        public void onReceive(Context context, Intent intent) {
            AtSmsUtil.CMER cmer = mAtSmsUtilApi.getCMERconfig();
            AtSmsUtil.CIEV ciev = mAtSmsUtilApi.getCIEVConfig();

            // Missing extras read as -1, which fails the check below and keeps the cached battery
            // level.
            int rawlevel = intent.getIntExtra("level", -1);
            int scale = intent.getIntExtra("scale", -1);
            int btlevel = ciev.btlevel;
            if(rawlevel >= 0 && scale > 0){
                // Integer division scales the raw level to 0-5. For example, level 50 of scale 100
                // gives 5*50/100 = 2, and 100 of 100 gives 5.
                btlevel = 5*rawlevel/scale;
            }
            if (btlevel != ciev.btlevel) {
                ciev.btlevel = btlevel;
                mAtSmsUtilApi.updateCIEVConfig(ciev);
                if (cmer.mode == 0 && cmer.indi == 0)
                    return;
                modembase
                        .sendURC("CIEV: " + INDICATOR_ORDER_BATTERY_LEVEL_MSG + ","
                                + btlevel + "\r\n");

            }
        }
       };

       smsfunllReceiver = new BroadcastReceiver() {
          @Override
           public void onReceive(Context context, Intent intent) {
           AtSmsUtil.CMER cmer = mAtSmsUtilApi.getCMERconfig();
           String action = intent.getAction();
           // SMS full is always reported as 1 and is not cached, so every matching broadcast sends
           // a URC while reporting is on.
           if ("android.provider.Telephony.PHONE_SMS_FULL".equals(action)) {
               if (cmer.mode == 0 && cmer.indi == 0)
                    return;
               modembase.sendURC("CIEV: " + INDICATOR_ORDER_SMS_FULL_MSG +
                       "," + 1+"\r\n");
           }
           }
        };

       // Receives the what = 1 messages requested by listenCallStateChanged in handlerDepsChanged,
       // and recomputes all three call indicators from the full call list each time.
       mHandler = new Handler() {
           @Override
           synchronized public void handleMessage(Message msg) {
           switch (msg.what) {
           case 1:
               {
               AtSmsUtil.CMER cmer = mAtSmsUtilApi.getCMERconfig();
               AtSmsUtil.CIEV ciev = mAtSmsUtilApi.getCIEVConfig();
               // call is 1 as soon as any call is active. Otherwise it stays 0, including when the
               // call list is empty.
               int call = 0;
               int callhold = 0;
               int callSetupStatus = 0;
               int i;
               CallStates.CallState cs;
               ArrayList<CallStates.CallState> acs = modembase.callStates.getCallStates();
               if (!acs.isEmpty()) {
                  for (i = 0; i < acs.size(); i++) {
                    cs = acs.get(i);
                    if (CallStates.Stat.active == cs.stat) {
                       call = 1;
                    }
                  }

                  // The first call in list order that is incoming or waiting (1), dialing (2) or
                  // alerting (3) decides callSetupStatus, and the break stops the scan at that
                  // call.
                  for(i = 0; i < acs.size(); i++) {
                     cs = acs.get(i);
                      if(CallStates.Stat.incoming == cs.stat ||
                         CallStates.Stat.waiting == cs.stat) {
                          callSetupStatus = 1;
                          AtCommandLogUtil.logd("ATCMD",
                              "An incloming call process is ongoing");
                            break;
                      }else if(CallStates.Stat.dialing == cs.stat) {
                          callSetupStatus = 2;
                          AtCommandLogUtil.logd("ATCMD",
                              "An outgoind call setup is ongoning");
                            break;
                      }else if(CallStates.Stat.alerting == cs.stat) {
                          callSetupStatus = 3;
                          AtCommandLogUtil.logd("ATCMD",
                              "Remote Party is be alerted in an outgoing call");
                            break;
                      }

                 }
                  // A non-empty list with no active call and no call in setup gives callhold 1,
                  // while an empty list leaves it 0. For example, a list whose only call is in
                  // some other state gives call 0, setup 0 and callhold 1.
                  if(call == 0 && callSetupStatus == 0) {
                       callhold = 1;
                  }
              }

                   // The indicators are compared and reported in the order call, call setup, call
                   // held. The first two check the reporting flags inline instead of leaving
                   // early, so a disabled report does not skip the later indicators.
                   if (call != ciev.call) {
                       ciev.call = call;
                       mAtSmsUtilApi.updateCIEVConfig(ciev);
                       if (cmer.mode != 0 || cmer.indi != 0)
                           modembase
                                   .sendURC("CIEV: " + INDICATOR_ORDER_CALL_STATUS_MSG +
                                           "," + call +"\r\n");

                   }
                   if (callSetupStatus != ciev.callSetupStatus) {
                       ciev.callSetupStatus = callSetupStatus;
                       mAtSmsUtilApi.updateCIEVConfig(ciev);
                       if (cmer.mode != 0 || cmer.indi != 0)
                           modembase
                                   .sendURC("CIEV: " + INDICATOR_ORDER_CALLSETUP_STATUS_MSG + "," +
                                           callSetupStatus +"\r\n");

                   }

                   if(callhold != ciev.callhold) {
                       ciev.callhold = callhold;
                       mAtSmsUtilApi.updateCIEVConfig(ciev);
                       // This break leaves the switch and skips only the held URC; the cache is
                       // already updated.
                       if (cmer.mode == 0 && cmer.indi == 0)
                           break;
                       modembase
                               .sendURC("CIEV: " + INDICATOR_ORDER_CALL_HELD_MSG + "," +
                                       callhold +"\r\n");
                   }

               }
               break;
           }
           }
       };
        // parse checks each argument's text itself.
        mArgRegularExpr = null;
        mAtSmsUtilApi = AtSmsUtil.getInstance();
    }

    private int getSingalInd(int strength) {
        return asuToSignal(strength);
    }
    /**
     * Thresholds are 16 or more gives 5, 8-15 gives 4, 4-7 gives 3, 2-3 gives 2, 1 gives 1, and
     * anything lower gives 0; for example, asu 10 gives 4.
     */
    private int asuToSignal(int asu) {
         int signal = 0;
         if (asu >= 16) {
              signal = 5;
         } else if (asu >= 8) {
             signal = 4;
         } else if (asu >= 4) {
             signal = 3;
         } else if (asu >= 2) {
             signal = 2;
         } else if (asu >= 1) {
             signal = 1;
         } else {
             signal = 0;
         }
         return signal;
    }
    private void monitorBatteryState() {
        IntentFilter battFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        modembase.appcontext.registerReceiver(battReceiver,battFilter);
    }
    private void monitorSmsFullState() {
        IntentFilter smsfullFilter = new IntentFilter("android.provider.Telephony.PHONE_SMS_FULL");
        modembase.appcontext.registerReceiver(smsfunllReceiver,smsfullFilter);
    }
    /**
     * Called whenever the handler's dependencies change. Attaching happens only when not yet ready
     * and callStates is present, and detaching only when ready and callStates is null, so repeated
     * calls in the same state do nothing.
     */
    public void handlerDepsChanged() {
        //initialization
        if (!mReady && modembase.callStates != null) {
            modembase.getAtParser().register("+CMER", this);
            modembase.telephonyManager.listen(listener,
                    PhoneStateListener.LISTEN_SERVICE_STATE |
                    PhoneStateListener.LISTEN_SIGNAL_STRENGTH |
                    PhoneStateListener.LISTEN_MESSAGE_WAITING_INDICATOR |
                    PhoneStateListener.LISTEN_CALL_STATE);
            monitorBatteryState();
            monitorSmsFullState();
            // Call changes arrive at mHandler as messages with what = 1, matching the case in
            // handleMessage.
            modembase.callStates.listenCallStateChanged(mHandler, 1);
            mReady = true;
        }
        //clean up
        else if (mReady && modembase.callStates == null){
            modembase.getAtParser().unregister("+CMER");
            modembase.telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
            modembase.appcontext.unregisterReceiver(battReceiver);
            modembase.appcontext.unregisterReceiver(smsfunllReceiver);
            mReady = false;
        }
    }

    /**
     * Returns -1 for accepted input and 500 for any rejected field. Only mode (0 or 3) and indi
     * (0, 1 or 2) are stored; keyp, disp and bfr must be "0" and keep the zero the caller preset.
     */
    private int parse(Object[] args, AtSmsUtil.CMER cmer) {
        int error = 500; //returned for unsupported parameters
        if (args == null)
            return -1;

        switch (args.length) {
        case 0:
            // An empty argument list is accepted, leaving the all-zero record.
            return -1;
        case 1:
            // A single empty argument is also accepted, with mode left at 0.
            if (args[0].toString().length() == 0)
                break;
            if (!args[0].toString().matches("0|3"))
                return error;
            cmer.mode = Integer.parseInt(args[0].toString());
            break;
        case 2:
            if (!args[0].toString().matches("0|3"))
                return error;
            if (!args[1].toString().matches("0"))
                return error;
            cmer.mode = Integer.parseInt(args[0].toString());
            break;
        case 3:
            if (!args[0].toString().matches("0|3"))
                return error;
             if (!args[1].toString().matches("0"))
                 return error;
            if (!args[2].toString().matches("0"))
                return error;
            cmer.mode = Integer.parseInt(args[0].toString());
            break;
        case 4:
            if (!args[0].toString().matches("0|3"))
                return error;
            if (!args[1].toString().matches("0"))
                return error;
            if (!args[2].toString().matches("0"))
                return error;
            if (!args[3].toString().matches("0|1|2"))
                    return error;
            cmer.mode = Integer.parseInt(args[0].toString());
            cmer.indi = Integer.parseInt(args[3].toString());
            break;
        case 5:
            if (!args[0].toString().matches("0|3"))
                return error;
            if (!args[1].toString().matches("0"))
                return error;
            if (!args[2].toString().matches("0"))
                return error;
            if (!args[3].toString().matches("0|1|2"))
                    return error;
            if (!args[4].toString().matches("0"))
                return error;
            cmer.mode = Integer.parseInt(args[0].toString());
            cmer.indi = Integer.parseInt(args[3].toString());
            break;
        // More than five arguments are rejected.
        default:
            return error;
        }
        return -1;
    }

    public AtCommandResult handleSetCommand(Object[] args) {
        // Starting from all zeros means any field not given becomes 0; for example, "+CMER=3"
        // stores mode 3 with indi 0.
        AtSmsUtil.CMER cmer = new AtSmsUtil.CMER(0,0,0,0,0);
        int error = parse(args,cmer);
        // Any code from parse becomes a plain ERROR, and the stored configuration stays as it was.
        if(-1 != error) {
            return new AtCommandResult(AtCommandResult.ERROR);
        }
        mAtSmsUtilApi.updateCMERconfig(cmer);
        return new AtCommandResult(AtCommandResult.OK);
    }
    public AtCommandResult handleReadCommand() {
        // Reads the stored record, so the response reflects the last successful set.
        AtSmsUtil.CMER cmer = mAtSmsUtilApi.getCMERconfig();
        AtCommandResult result = new AtCommandResult(AtCommandResult.OK);
        result.addResponse("+CMER: " + cmer.mode + "," + cmer.keyp + "," +
                cmer.disp + "," + cmer.indi + "," + cmer.bfr);
        return result;
    }
    public AtCommandResult handleTestCommand() {
        AtCommandResult result = new AtCommandResult(AtCommandResult.OK);
        result.addResponse("+CMER: " + "(0,3),(0),(0),(0-2),(0)");
        return result;

    }

    /**
     * Detaches the listener and both receivers only if handlerDepsChanged attached them, since
     * Android's unregisterReceiver throws for a receiver that is not registered.
     */
    @Override
    public void cleanUp() {
        if(mReady) {
            modembase.telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
            modembase.appcontext.unregisterReceiver(battReceiver);
            modembase.appcontext.unregisterReceiver(smsfunllReceiver);
        }
    }
}
