/*
 * Implements the +CFUN command, which reads and sets the phone's functionality level: 0 for radio
 * off, 1 for radio on, and 4 for airplane mode. readState works out the current level from the
 * airplane-mode setting and the radio. handleSetCommand moves from that level to the requested one
 * by calling changeRadioState and changeAirplaneMode, or it sends a reboot broadcast when asked to
 * reset. Some moves wait for the service-state listener to report the new radio status through
 * mDestStatus and notifyAll. handlerDepsChanged must run before the command is registered and the
 * listener starts.
 */
package com.motorola.atcmd.Extension;

import android.content.Intent;
import android.os.RemoteException;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandHandlerExtApi;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.AtErrorCode;
import com.motorola.atcmd.base.ModemBase;

/**
 * AtCFUN class represents the at+cfun command.
 */
public class AtCFUN extends AtCommandHandler implements AtCommandHandlerExtApi {
    /**
     * Last radio status the listener reported, in the same codes as readState (0, 1, 4). The value
     * -1 means nothing has been reported since the current set command began. It is read and
     * written only through the synchronized accessors, under this object's lock.
     */
    private Integer mDestStatus = -1;
    /**
     * True while +CFUN is registered and the listener is subscribed, so that handlerDepsChanged
     * neither registers nor tears down twice.
     */
    private boolean mDepReady = false;

    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onServiceStateChanged(ServiceState serviceState){
            AtCommandLogUtil.logd("ATCMD", "serviceState = " + serviceState);
            // In service and out of service both count as radio on (1), emergency-only maps to 4,
            // and power off maps to 0. Any other state leaves mDestStatus unchanged.
            switch(serviceState.getState()){
                case ServiceState.STATE_IN_SERVICE:
                case ServiceState.STATE_OUT_OF_SERVICE:
                    setDestStatus(1);
                    break;
                case ServiceState.STATE_EMERGENCY_ONLY:
                    setDestStatus(4);
                    break;
                case ServiceState.STATE_POWER_OFF:
                    setDestStatus(0);
                    break;
            }
            // Wakes a set command that is waiting up to one second in handleSetCommand. This runs
            // for every service-state callback, even one that changed nothing.
            synchronized (AtCFUN.this) {
                AtCFUN.this.notifyAll();
            }
        }
    };

    /**
     * AtCFUN's constructor.
     * @param currModem representation of the modem the AtCommands are associated to.
     */
    public AtCFUN(ModemBase currModem) {
        super(currModem);
        // The first argument is the level 0, 1 or 4. An optional second argument of 0 or 1
        // follows, and handleSetCommand treats 1 as a reset request.
        mArgRegularExpr = "(0|1|4)(,(0|1))?";
    }

    private final synchronized Integer getDestStatus(){
         return mDestStatus;
    }

    private final synchronized void setDestStatus(Integer destStatus){
        mDestStatus = destStatus;
    }

    public void handlerDepsChanged() {
        if (!mDepReady && modembase.telephonyManager != null) {
            modembase.getAtParser().register("+CFUN", this);
            modembase.telephonyManager.listen(mPhoneStateListener,
            PhoneStateListener.LISTEN_SERVICE_STATE);
            mDepReady = true;
        } else if (mDepReady && (modembase.telephonyAtCmdService == null ||
                modembase.supplementaryService == null )) {
            // Teardown is triggered by telephonyAtCmdService or supplementaryService going null,
            // not by telephonyManager. cleanUp runs before mDepReady is cleared because it only
            // unsubscribes the listener while the flag is still true.
            modembase.getAtParser().unregister("+CFUN");
            cleanUp();
            mDepReady = false;
        }
    }

    /**
     * Stops listening for service state changes.
     */
    public void cleanUp() {
        if (mDepReady && modembase.telephonyManager != null) {
            modembase.telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        super.cleanUp();
    }

    // 4: airplane mode, 1: radio on, 0: radio off, -1: failure
    private int readState() {
        int state;
        // A nonzero airplane setting reports 4 without asking the radio. Otherwise the radio
        // decides between 1 and 0. A RemoteException gives -1, which handleReadCommand turns into
        // CME_PHONE_FAILURE.
        if (Settings.System.getInt(modembase.contentReslv, Settings.System.AIRPLANE_MODE_ON, 0) !=
                0) {
            state = 4;
        } else {
            try {
                state = modembase.telephony.isRadioOn() ? 1 : 0;
            } catch (RemoteException e) {
                e.printStackTrace();
                state = -1;
            }
        }
        return state;
    }

    private void changeAirplaneMode(boolean on) {
        // The setting is written first, then ACTION_AIRPLANE_MODE_CHANGED is broadcast with the
        // new value in the "state" extra.
        Settings.System.putInt(modembase.contentReslv, Settings.System.AIRPLANE_MODE_ON, on ? 1 : 0);
        Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        intent.putExtra("state", on);
        modembase.appcontext.sendBroadcast(intent);
    }

    private boolean changeRadioState(boolean enable) {
        try {
            // Returns false only on a RemoteException. Whether the radio actually changed is not
            // checked here.
            modembase.telephony.setRadio(enable);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public AtCommandResult handleReadCommand() {
        int state = readState();
        if (state < 0) {
            return new AtCommandResult(AtErrorCode.CME_PHONE_FAILURE);
        } else {
            return new AtCommandResult("+CFUN: " + state);
        }
    }

    /**
     * {@inheritDoc}
     */
    public AtCommandResult handleSetCommand(Object[] args) {
        AtCommandResult result;
        // Reset to -1 so that a status left over from an earlier command cannot satisfy the waits
        // below.
        setDestStatus(-1);
        int state = readState();
        // Reset path, taken when the second argument equals 1. For example, AT+CFUN=1,1 in
        // airplane mode (state 4) clears the setting and reboots, while AT+CFUN=0,1 writes no
        // setting but still reboots.
        if (args.length > 1 && args[1] != null && args[1].equals(1)) {
            if(!args[0].equals(state)){
                if(args[0].equals(4)){
                    // Only the setting is written here, without the broadcast that
                    // changeAirplaneMode sends, and the reboot follows.
                    Settings.System.putInt(modembase.contentReslv,
                            Settings.System.AIRPLANE_MODE_ON, 1);
                }else if(args[0].equals(1) && state == 4){
                    Settings.System.putInt(modembase.contentReslv,
                            Settings.System.AIRPLANE_MODE_ON, 0);
                }
            }
            // OK is sent to the host directly before the reboot broadcast, so the method returns
            // an ASYNC result instead of a second OK.
            modembase.sendAtCommandResult(new AtCommandResult(AtCommandResult.OK));
            Intent intent = new Intent(Intent.ACTION_REBOOT);
            intent.putExtra("nowait", 1);
            intent.putExtra("interval", 1);
            intent.putExtra("window", 0);
            modembase.appcontext.sendBroadcast(intent);
            result = new AtCommandResult(AtCommandResult.ASYNC);
        }else{
            // A request equal to the current level changes nothing and falls through to OK.
            if(!args[0].equals(state)){
                if(args[0].equals(4)){
                    // Going from radio off to airplane mode, for example AT+CFUN=4 at state 0,
                    // first turns the radio on. It then waits once for up to 1000 ms unless the
                    // listener has already reported 1, and only then sets airplane mode.
                    if(state == 0){
                        if (!changeRadioState(true))
                            return new AtCommandResult(AtErrorCode.CME_PHONE_FAILURE);
                        synchronized (this) {
                            if (getDestStatus() != 1) {
                                try {
                                    // wait releases this object's lock, letting the listener's
                                    // notifyAll through. A timeout or an interruption just
                                    // continues to the next step.
                                    wait(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    changeAirplaneMode(true);
                }else if(state == 4){
                    changeAirplaneMode(false);
                    if(args[0].equals(0)){
                        synchronized (this) {
                            if (getDestStatus() != 0) {
                                try {
                                    wait(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        if (!changeRadioState(false))
                            return new AtCommandResult(AtErrorCode.CME_PHONE_FAILURE);
                    }
                }else{
                    // Remaining moves between 0 and 1 outside airplane mode. For example, state 1
                    // with AT+CFUN=0 calls setRadio(false).
                    if (!changeRadioState(args[0].equals(1)))
                        return new AtCommandResult(AtErrorCode.CME_PHONE_FAILURE);
                }
            }
            result = new AtCommandResult(AtCommandResult.OK);
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    public AtCommandResult handleTestCommand() {
        return new AtCommandResult("+CFUN: (0,1,4),(0,1)");
    }

}
