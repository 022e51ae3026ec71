/*
 * Handles the AT+CHUP action command by ending the current active or ringing call through the
 * telephony service. The handler registers +CHUP with the AT parser only once both call states and
 * the voice-call dependency are present on the modem base. It unregisters when either goes away,
 * so the command is only reachable while the call list it reads exists.
 */
package com.motorola.atcmd.Extension;

import android.os.RemoteException;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandHandlerExtApi;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.AtErrorCode;
import com.motorola.atcmd.base.CallStates;
import com.motorola.atcmd.base.ModemBase;

public class AtCHUP extends AtCommandHandler implements AtCommandHandlerExtApi {

    /**
     * True while +CHUP is registered with the parser, so each register or unregister happens once
     * per transition.
     */
    private boolean mDepReady = false;

    public AtCHUP(ModemBase mb) {
        super(mb);
    }

    @Override
    public void handlerDepsChanged() {
        if(mDepReady == false && modembase.callStates != null && modembase.telephonyVoiceCall != null) {
            modembase.getAtParser().register("+CHUP", this);
            mDepReady = true;
        } else if(mDepReady == true && (modembase.callStates == null || modembase.telephonyVoiceCall == null)) {
            modembase.getAtParser().unregister("+CHUP");
            mDepReady = false;
        }
    }

    /**
     * AT+CHUP action command handler
     *
     * @return AtCommandResult with a OK, or a phone failure error if the call could not be ended
     */
    public AtCommandResult handleActionCommand() {
        CallStates.CallState fgcs = modembase.callStates.getActiveOrRingingCall();
        // With no active or ringing call, nothing is ended and the command still answers OK.
        if(fgcs != null) {
            try {
                // Both a false return from endCall and a RemoteException from the binder call are
                // reported as a CME phone failure.
                if(modembase.telephony.endCall() == false) {
                    AtCommandLogUtil.loge("ATCMD","endCall return false");
                    return modembase.storeErrorCode(new AtCommandResult(AtErrorCode.CME_PHONE_FAILURE));
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                return modembase.storeErrorCode(new AtCommandResult(AtErrorCode.CME_PHONE_FAILURE));
            }
        }
        // Success also passes through storeErrorCode, the same as the failure paths.
        return modembase.storeErrorCode(new AtCommandResult(AtCommandResult.OK));
    }

}
