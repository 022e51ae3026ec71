/*
 * Answers the +CPAS AT command with a phone activity status derived from the radio state and the
 * current call list. handlerDepsChanged registers the handler with the modem's AT parser only
 * while modembase.callStates exists, and unregisters it when that goes away. handleActionCommand
 * asks the telephony service whether the radio is on, then counts calls. It replies with one digit
 * in the range 0 to 4, which handleTestCommand advertises. cleanUp drops any registration that is
 * still held.
 */
package com.motorola.atcmd.Extension;

import android.os.RemoteException;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandHandlerExtApi;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.CallStates;
import com.motorola.atcmd.base.ModemBase;

import java.util.ArrayList;

public class AtCPAS extends AtCommandHandler implements AtCommandHandlerExtApi {

    private static final String TAG = "ATCMD";
    private static final String RESPONSE_PREFIX = "+CPAS:";
    /**
     * Passed to the int constructor of AtCommandResult only when the radio query throws, so the
     * reply is a result code rather than a "+CPAS:" line.
     */
    private static final int ERROR = 4;

    //To indicate phone activity status
    private static final int PHONE_ACTIVITY_STATUS_READY = 0;
    private static final int PHONE_ACTIVITY_STATUS_UNAVAILABLE = 1;
    private static final int PHONE_ACTIVITY_STATUS_UNKNOWN = 2;
    private static final int PHONE_ACTIVITY_STATUS_RINGING = 3;
    private static final int PHONE_ACTIVITY_STATUS_CALL_IN_PROGRESS = 4;

    /**
     * Stops handlerDepsChanged from registering twice or unregistering something never registered;
     * cleanUp also reads it.
     */
    private boolean mRegisterStatus = false;

    public AtCPAS(ModemBase currModem) {
        super(currModem);

    }

    @Override
    public void handlerDepsChanged() {

        // Registration follows callStates because handleActionCommand reads
        // callStates.getCallStates() whenever the radio is on, so the command is only reachable
        // while that object exists.
        if((modembase.callStates != null) && (mRegisterStatus == false)) {

            modembase.getAtParser().register("+CPAS", this);
            AtCommandLogUtil.logd(TAG, "registered into the atcmd fw!");
            mRegisterStatus = true;

        } else if((modembase.callStates == null) && (mRegisterStatus == true)) {

            modembase.getAtParser().unregister("+CPAS");
            AtCommandLogUtil.logd(TAG, "unregistered from the atcmd fw!");
            mRegisterStatus = false;

        }

    }

    public AtCommandResult handleActionCommand() {

        boolean isRadioOn = false;
        int pas = PHONE_ACTIVITY_STATUS_READY;
        ArrayList<CallStates.CallState> states = null;
        int NUMBER_OF_CALLS = 0;

        // A failed binder call ends the command at once, with no status line and no look at
        // callStates.
        try {
            isRadioOn = modembase.telephony.isRadioOn();
        } catch (RemoteException e) {
            e.printStackTrace();
            return new AtCommandResult(ERROR);
        }

        // Radio off wins over everything else, so the call list is never read in that case and the
        // reply is "+CPAS: 1".
        if(isRadioOn == false) {

            pas = PHONE_ACTIVITY_STATUS_UNAVAILABLE;

        } else {

            states = modembase.callStates.getCallStates();
            NUMBER_OF_CALLS = states.size();

            if(0 == NUMBER_OF_CALLS) {

                pas = PHONE_ACTIVITY_STATUS_READY;
                AtCommandLogUtil.logd(TAG, "pas = PHONE_ACTIVITY_STATUS_READY");

            } else if(1 == NUMBER_OF_CALLS) {

                // Only a lone call whose stat is incoming counts as ringing; for example, one held
                // call gives 4, and two calls of any kind also give 4.
                if(CallStates.Stat.incoming == states.get(0).stat) {
                    pas = PHONE_ACTIVITY_STATUS_RINGING;
                    AtCommandLogUtil.logd(TAG, "pas = PHONE_ACTIVITY_STATUS_RINGING");

                } else {

                    pas = PHONE_ACTIVITY_STATUS_CALL_IN_PROGRESS;
                    AtCommandLogUtil.logd(TAG, "pas = PHONE_ACTIVITY_STATUS_CALL_IN_PROGRESS");

                }

            } else if(1 < NUMBER_OF_CALLS) {

                pas = PHONE_ACTIVITY_STATUS_CALL_IN_PROGRESS;
                AtCommandLogUtil.logd(TAG, "pas = PHONE_ACTIVITY_STATUS_CALL_IN_PROGRESS");

            } else {

                pas = PHONE_ACTIVITY_STATUS_UNKNOWN;
                AtCommandLogUtil.logd(TAG, "pas = PHONE_ACTIVITY_STATUS_UNKNOWN");

            }

        }

        // Example: radio on and no calls gives "+CPAS: 0".
        return new AtCommandResult(RESPONSE_PREFIX + " " + pas);

    }

    public AtCommandResult handleTestCommand() {

        return new AtCommandResult(RESPONSE_PREFIX + " " + "(0-4)");

    }

    @Override
    public void cleanUp() {

        AtCommandLogUtil.logd(TAG, "enter function cleanUp()");

        // Base cleanup runs first; the parser entry is then removed only if this instance still
        // holds it.
        super.cleanUp();

        if(mRegisterStatus == true) {

            modembase.getAtParser().unregister("+CPAS");
            AtCommandLogUtil.logd(TAG, "unregistered from the atcmd fw!");
            mRegisterStatus = false;

        }

    }

}
