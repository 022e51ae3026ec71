/*
 * Answers AT+CIND? with nine comma-separated indicator values and AT+CIND=? with their names and
 * ranges. The values come from fields cached by several sources: a phone state listener for
 * service, signal, message waiting and call state; broadcast receivers for battery level and a
 * full SMS store; and a handler that recomputes call-setup and call-held from the modem base's
 * call list on each call-state message. handlerDepsChanged starts all these sources and registers
 * +CIND once call states exist, and stops them when call states vanish; cleanUp stops them too if
 * they were started. The read handler builds the reply in the shared mResponse field by appending
 * each indicator in a fixed order that matches the test reply.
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
import android.telephony.TelephonyManager;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandHandlerExtApi;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.CallStates;
import com.motorola.atcmd.base.ModemBase;

import java.util.ArrayList;

/**
 * Class AtCIND provides equipment indicator descriptions and indicator values
 */
public class AtCIND extends AtCommandHandler implements AtCommandHandlerExtApi {

    /**
     * Reply under construction; each add method appends to whatever this holds, so it must start
     * from the prefix.
     */
    private String mResponse = null;
    /**
     * True while the listener, receivers, call-state handler and +CIND registration set up in
     * handlerDepsChanged are active.
     */
    private boolean depReady = false;
    /**
     * Message id given to listenCallStateChanged; messages with any other what are logged and
     * ignored.
     */
    private int mCsMsgId = 8848;
    private boolean mVoiceMail = false;
    /**
     * Last service state from the listener; read by both the service and roaming indicators.
     */
    private ServiceState mSvcState;
    /**
     * Last signal strength in ASU, mapped to 0-5 by getSignalInd when the reply is built.
     */
    private int mSignal = 0;
    /**
     * Battery level already scaled to 0-5 by the battery receiver.
     */
    private int mBtlevel = 0;
    private boolean mSmsfull = false;
    /**
     * Set by the listener, but replaced by a fresh TelephonyManager query each time the reply is
     * built.
     */
    private int mCstate = 0;
    /**
     * 0 none, 1 incoming or waiting, 2 dialing, 3 alerting, matching the callsetup range in the
     * test reply.
     */
    private int mCallsetup = 0;
    private int mCallheld = 0;

    private Handler mCallStateChanged = new Handler() {

        @Override
        public synchronized void handleMessage(Message msg) {
            if (mCsMsgId != msg.what) {
                AtCommandLogUtil.loge("ATCMD", "You CallStats send the error message to me!! what is :" + msg.what);
            } else {
                AtCommandLogUtil.logd("ATCMD", "Receive the CallStates updated message.");

                // Both indicators are reset before the scan, so calls that have left the list no
                // longer keep them set.
                setCallSetup(0);
                setCallHeld(0);
                if (modembase.callStates != null) {
                    ArrayList<CallStates.CallState> acs = modembase.callStates.getCallStates();
                    if (acs != null && !acs.isEmpty()) {
                        // Calls are checked in list order and a later call overwrites callsetup:
                        // an incoming call followed by a dialing call gives 2, the reverse order
                        // gives 1. Any held call sets callheld to 1.
                        for (int i = 0; i < acs.size(); i++) {
                            CallStates.CallState cs = acs.get(i);
                            if (CallStates.Stat.waiting == cs.stat || CallStates.Stat.incoming == cs.stat) {
                                setCallSetup(1);
                            }
                            if (CallStates.Stat.dialing == cs.stat) {
                                setCallSetup(2);
                            }
                            if (CallStates.Stat.alerting == cs.stat) {
                                setCallSetup(3);
                            }
                            if (CallStates.Stat.held == cs.stat) {
                                setCallHeld(1);
                            }
                        }
                    }
                }
            }
        }
    };

    private PhoneStateListener listener = new PhoneStateListener() {
        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            AtCommandLogUtil.logd("ATCMD", "CIND recieve service state change notification.");
            mSvcState = serviceState;
        }

        @Override
        public void onSignalStrengthChanged(int asu) {
            AtCommandLogUtil.logd("ATCMD", "CIND recieve singal strength change notification.");
            mSignal = asu;
        }

        @Override
        public void onMessageWaitingIndicatorChanged(boolean mwi) {
            AtCommandLogUtil.logd("ATCMD", "CIND recieve voice mail indicator change notification.");
            mVoiceMail = mwi;
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            AtCommandLogUtil.logd("ATCMD", "CIND recieve call state change notification.");
            mCstate = state;
        }
    };

    private final BroadcastReceiver battReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int rawlevel = intent.getIntExtra("level", 0);
            int scale = intent.getIntExtra("scale", 100);
            AtCommandLogUtil.logd("ATCMD", "the battery info is level: " + rawlevel + " scale: " + scale);

            // keep the previous level when the reported values are invalid
            if (rawlevel >= 0 && scale > 0) {
                mBtlevel = (rawlevel * 5) / scale;
            }
        }
    };

    private final BroadcastReceiver smsfunllReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Once set, nothing in this class resets the flag, so the smsfull indicator stays 1
            // for the life of this handler.
            if ("android.provider.Telephony.PHONE_SMS_FULL".equals(action)) {
                mSmsfull = true;
            }
        }
    };

    @Override
    public void cleanUp() {
        // Returns early when setup never ran, since unregisterReceiver throws
        // IllegalArgumentException for a receiver that was not registered.
        if (!depReady) {
            return;
        }
        modembase.telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
        modembase.appcontext.unregisterReceiver(battReceiver);
        modembase.appcontext.unregisterReceiver(smsfunllReceiver);
    }

    private void setCallSetup(int ind) {
        mCallsetup = ind;
    }

    private void setCallHeld(int ind) {
        mCallheld = ind;
    }

    public void handlerDepsChanged() {
        // Sets up only on the transition to having call states; telephonyManager and appcontext
        // are used unchecked, so they must already be set.
        if (depReady == false && modembase.callStates != null) {
            modembase.getAtParser().register("+CIND", this);
            modembase.telephonyManager.listen(listener, PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTH |
                    PhoneStateListener.LISTEN_CALL_STATE |
                            PhoneStateListener.LISTEN_MESSAGE_WAITING_INDICATOR);

            monitorBatteryState();
            monitorSmsFullState();

            // Call-list changes arrive on mCallStateChanged tagged with mCsMsgId.
            modembase.callStates.listenCallStateChanged(mCallStateChanged, mCsMsgId);

            depReady = true;
        } else if (depReady == true && modembase.callStates == null) {
            modembase.getAtParser().unregister("+CIND");
            modembase.telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
            modembase.appcontext.unregisterReceiver(battReceiver);
            modembase.appcontext.unregisterReceiver(smsfunllReceiver);
            depReady = false;
        }
    }

    /**
     * Maps ASU to 0-5 by integer log base 2: 1 gives 0, 2-3 give 1, 4-7 give 2, 8-15 give 3, 16 or
     * more give 5, and 0 or less give 0.
     */
    private int getSignalInd(int strength) {
        if (strength >= 16) {
            return 5;
        } else if (strength <= 0) {
            return 0;
        } else {
            return (int) (Math.log(strength) / Math.log(2));
        }

    }

    private void monitorBatteryState() {
        IntentFilter battFilter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
        modembase.appcontext.registerReceiver(battReceiver, battFilter);
    }

    private void monitorSmsFullState() {
        IntentFilter smsfullFilter = new IntentFilter("android.provider.Telephony.PHONE_SMS_FULL");
        modembase.appcontext.registerReceiver(smsfunllReceiver, smsfullFilter);
    }

    public AtCIND(ModemBase currModem) {
        super(currModem);

        mResponse = null;
        mArgRegularExpr = null;

    }

    /**
     * AT+CIND? read command handler
     *
     * @return AtCommandResult with a string for indicator values
     */
    public AtCommandResult handleReadCommand() {
        AtCommandResult result;
        if (modembase.telephonyManager == null) {
            AtCommandLogUtil.loge("ATCMD", "this operation can't be done due to some service in phone aren't been started..");
            result = new AtCommandResult(AtCommandResult.ERROR);
        } else {
            // A reply looks like "+CIND: 0,1,0,0,3,0,0,3,0", in the order voice mail, service,
            // call, roam, signal, callsetup, smsfull, battchg, callheld.
            mResponse = "+CIND: ";

            addVoiceMailInd();
            addServiceInd();
            addCallinProgressInd();
            addRoamingInd();
            addSignalInd();
            addCallSetupInd();
            addSmsFullInd();
            addBatteryChgInd();
            addCallHeldInd();
            addKeyinputInd();

            result = new AtCommandResult(mResponse);
        }

        return result;
    }

    /**
     * Handler for AT+CIND=? test command.
     *
     * @return AtCommandResult with the descriptions of indicator values.
     */
    public AtCommandResult handleTestCommand() {
        // Rebuilds mResponse, overwriting any read reply still stored there.
        genTestResult();
        return new AtCommandResult(mResponse);
    }

    private void addVoiceMailInd() {
        int ind = mVoiceMail ? 1 : 0;
        mResponse = mResponse.concat(String.valueOf(ind)).concat(",");
    }

    private void addServiceInd() {
        // Relies on the listener having delivered a service state; in service gives 1, any other
        // state gives 0.
        int ind = mSvcState.getState() == ServiceState.STATE_IN_SERVICE ? 1 : 0;
        mResponse = mResponse.concat(String.valueOf(ind)).concat(",");
    }

    private void addCallinProgressInd() {

        // Queried live so the call indicator reflects the current state; off-hook gives 1, idle or
        // ringing give 0.
        mCstate = modembase.telephonyManager.getCallState();
        int ind = mCstate == TelephonyManager.CALL_STATE_OFFHOOK ? 1 : 0;

        mResponse = mResponse.concat(String.valueOf(ind)).concat(",");
    }

    private void addRoamingInd() {

        int ind = mSvcState.getRoaming() ? 1 : 0;
        mResponse = mResponse.concat(String.valueOf(ind)).concat(",");
    }

    private void addSignalInd() {
        int ind = getSignalInd(mSignal);
        mResponse = mResponse.concat(String.valueOf(ind)).concat(",");
    }

    private void addCallSetupInd() {

        mResponse = mResponse.concat(String.valueOf(mCallsetup)).concat(",");
    }

    private void addSmsFullInd() {
        int ind = mSmsfull ? 1 : 0;
        mResponse = mResponse.concat(String.valueOf(ind)).concat(",");
    }

    private void addBatteryChgInd() {
        mResponse = mResponse.concat(String.valueOf(mBtlevel)).concat(",");
    }

    private void addCallHeldInd() {
        // Last value in the reply, so no trailing comma is added.
        mResponse = mResponse.concat(String.valueOf(mCallheld));
    }

    /**
     * Appends nothing, so the reply holds nine values.
     */
    private void addKeyinputInd() {

    }

    /**
     * Names and ranges listed in the same order in which the read handler appends its values.
     */
    private void genTestResult() {
        mResponse = "+CIND: (\"Voice Mail\",(0,1))" + "," + "(\"service\",(0,1))"
                + "," + "(\"call\",(0,1))" + "," + "(\"roam\",(0,1))" + "," + "(\"signal\",(0-5))" + ","
                + "(\"callsetup\",(0-3))" + "," + "(\"smsfull\",(0,1))" + "," + "(\"battchg\",(0-5))" + "," + "(\"callheld\",(0,1))";
    }

}
