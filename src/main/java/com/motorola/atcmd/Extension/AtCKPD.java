/*
 * Turns a +CKPD key string into voice-call actions. handlerDepsChanged registers +CKPD only while
 * callStates and telephonyVoiceCall are both present. handleSetCommand walks the keys in order. It
 * collects digits into a number while no call is active or ringing, and sends each digit as a DTMF
 * tone otherwise. S and E act on whatever call exists at that moment.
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

/**
 * AT+CKPD="<keys>"[,<time>[,<pause>]] presses phone keys: digits, * and # (a DTMF tone during
 * an active call, else a number to dial), S (send: answer the ringing call or dial the digits)
 * and E (end the call). time and pause are accepted and not used. Refused when +CMEC keyp is 0.
 */
public class AtCKPD extends AtCommandHandler implements AtCommandHandlerExtApi {
    private boolean mDepReady = false;

    public AtCKPD(ModemBase mb) {
        super(mb);
        // The first field must be a quoted key string. The parser keeps quoted text as typed, so
        // lowercase s and e reach handleSetCommand and are uppercased there.
        mArgRegularExpr = "\"[0-9*#SsEe]+\"(,\\d*(,\\d*)?)?";
    }

    public void handlerDepsChanged() {
        if (!mDepReady && modembase.callStates != null && modembase.telephonyVoiceCall != null) {
            modembase.getAtParser().register("+CKPD", this);
            mDepReady = true;
        } else if (mDepReady && (modembase.callStates == null
                || modembase.telephonyVoiceCall == null)) {
            modembase.getAtParser().unregister("+CKPD");
            mDepReady = false;
        }
    }

    public AtCommandResult handleSetCommand(Object[] args) {
        // keyp 0: the keypad can be operated only on the phone itself
        if ((Integer) modembase.getShareData(ModemBase.ShareDataKey.KEY_CMEC_KEY_PRESS, 2) == 0) {
            return modembase.storeErrorCode(new AtCommandResult(
                    AtErrorCode.CME_OPERATION_NOT_ALLOWED));
        }
        // args[0] still has its quotes, which substring strips. Example: the key field "12S" with
        // no call collects 1 and 2, then S dials "12".
        String keys = args[0].toString();
        StringBuilder number = new StringBuilder();
        try {
            for (char c : keys.substring(1, keys.length() - 1).toUpperCase().toCharArray()) {
                int err = 0;
                if (c == 'S') {
                    // A waiting or ringing call comes first: S answers it and leaves any collected
                    // digits in place. S with nothing collected and nothing ringing does nothing.
                    if (modembase.callStates.getWaitingOrRingingCall() != null) {
                        err = modembase.telephonyVoiceCall.answerCall();
                    } else if (number.length() > 0) {
                        err = modembase.telephonyVoiceCall.dial(number.toString());
                        number.setLength(0);
                    }
                } else if (c == 'E') {
                    CallStates.CallState call = modembase.callStates.getActiveOrRingingCall();
                    if (call != null) {
                        err = modembase.telephonyVoiceCall.hangup(call.idx);
                    }
                    // E also throws away digits not yet sent.
                    number.setLength(0);
                } else if (modembase.callStates.getActiveOrRingingCall() != null) {
                    // Each DTMF tone is started and stopped at once; only startDTMF's return value
                    // is checked.
                    err = modembase.telephonyVoiceCall.startDTMF(c);
                    modembase.telephonyVoiceCall.stopDTMF();
                } else {
                    number.append(c);
                }
                // The first failing key stops the walk, and keys already handled stay done. Digits
                // collected but never followed by S are dropped.
                if (err != 0) {
                    AtCommandLogUtil.loge("ATCMD", "Key " + c + " failed");
                    return modembase.storeErrorCode(new AtCommandResult(
                            AtErrorCode.CME_PHONE_FAILURE));
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            return modembase.storeErrorCode(new AtCommandResult(AtErrorCode.CME_PHONE_FAILURE));
        }
        return modembase.storeErrorCode(new AtCommandResult(AtCommandResult.OK));
    }

    public AtCommandResult handleTestCommand() {
        return new AtCommandResult(AtCommandResult.OK);
    }
}
