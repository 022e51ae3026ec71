/*
 * Implements the dial command on the modem's AT parser. handleBasicCommand sends a data dial
 * string to PsdAtManager. A voice dial instead records the number in mProcessingNum, marks the
 * call as owned and asks telephonyVoiceCall to dial it. mHandler then watches call-state changes,
 * sends the delayed final result and clears mProcessingNum. handlerDepsChanged attaches the
 * listener once callStates exists, and ends a pending dial with NO CARRIER if callStates goes
 * away. Only one voice dial can be pending at a time.
 */
package com.motorola.atcmd.Basic;

import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandHandlerExtApi;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.AtErrorCode;
import com.motorola.atcmd.base.CallStates;
import com.motorola.atcmd.base.ModemBase;
import com.motorola.atcmd.psd.PsdAtManager;

/**
 * Handles the "D" dial command. ATD<number>; dials a voice call; its final result comes later
 * from mHandler: OK once the call is active, BUSY or NO CARRIER when it ends first. A packet
 * data dial string (*99#, *98#, #777) starts dial-up networking, which sends its own final
 * result.
 */
public class AtD extends AtCommandHandler implements AtCommandHandlerExtApi {
    /**
     * The what that callStates posts to mHandler on each call-state change; handleMessage ignores
     * every other what.
     */
    private static final int CALL_STATE_CHANGED_EVENT = 1;

    /**
     * True while mHandler is attached to callStates; it keeps handlerDepsChanged from attaching
     * twice and lets it notice the service going away.
     */
    private boolean mDepReady = false;

    // The number being dialled; null if no dial is pending.
    String mProcessingNum = null;

    public AtD(ModemBase mb) {
        super(mb);
        // An optional T or P, then a voice number ended by ';' or a data dial string.
        mArgRegularExpr = "[TP]?([0-9*#+ABCD]+;|\\*9[89][^;]*#|#777)";
        // Registered at once, so that data dials work without the voice-call service.
        modembase.getAtParser().register(Character.valueOf('D'), this);
    }

    /**
     * When callStates appears, mHandler is attached. When it disappears, a pending voice dial can
     * no longer be tracked, so it is ended with result 3 (NO CARRIER) and forgotten.
     */
    public void handlerDepsChanged() {
        if (!mDepReady && modembase.callStates != null) {
            modembase.callStates.listenCallStateChanged(mHandler, CALL_STATE_CHANGED_EVENT);
            mDepReady = true;
        } else if (mDepReady && modembase.callStates == null) {
            if (mProcessingNum != null) {
                modembase.sendAtCommandResult(new AtCommandResult(3));
                mProcessingNum = null;
            }
            mDepReady = false;
        }
    }

    /**
     * runBasic has already matched arg against mArgRegularExpr, so a string that does not end in
     * ';' must be one of the data dial forms. Example: "T+4455;" loses the T, ends in ';', and
     * dials "+4455".
     */
    public AtCommandResult handleBasicCommand(String arg) {
        if (arg.startsWith("T") || arg.startsWith("P")) {
            arg = arg.substring(1);
        }

        if (!arg.endsWith(";")) {
            AtCommandLogUtil.logd("ATCMD", "Data dial " + arg);
            if (!modembase.isDunAllowed()) {
                return new AtCommandResult(AtCommandResult.ERROR);
            }
            if (modembase.IsCDMA()) {
                PsdAtManager.activateCDMACall(modembase);
            } else {
                PsdAtManager.activateGPRSCall(modembase);
            }
            // The tracker sends CONNECT, BUSY or ERROR itself.
            return new AtCommandResult(AtCommandResult.ASYNC);
        }

        // A second voice dial while one is pending answers +CME ERROR 3 and leaves the first dial
        // alone.
        if (mProcessingNum != null) {
            return modembase.storeErrorCode(new AtCommandResult(
                    AtErrorCode.CME_OPERATION_NOT_ALLOWED));
        }
        if (modembase.callStates == null || modembase.telephonyVoiceCall == null) {
            return modembase.storeErrorCode(new AtCommandResult(AtErrorCode.CME_PHONE_FAILURE));
        }

        // Drop the trailing ';'; what is left is what handleMessage compares against each call's
        // number.
        String number = arg.substring(0, arg.length() - 1);
        mProcessingNum = number;
        // The call is ours, so that ATH and &D find it.
        modembase.callStates.setCallOwnerInfoInCach(modembase, number);
        try {
            // A nonzero return from dial means failure. The ownership mark and the pending number
            // are undone so that a later ATD is not refused.
            if (modembase.telephonyVoiceCall.dial(number) != 0) {
                AtCommandLogUtil.loge("ATCMD", "VoiceCall.dial return fail");
                modembase.callStates.eraseCallOwnerInfoInCach(number);
                mProcessingNum = null;
                return modembase.storeErrorCode(new AtCommandResult(
                        AtErrorCode.CME_PHONE_FAILURE));
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            modembase.callStates.eraseCallOwnerInfoInCach(number);
            mProcessingNum = null;
            return modembase.storeErrorCode(new AtCommandResult(AtErrorCode.CME_PHONE_FAILURE));
        }

        // ASYNC: the OK, BUSY or NO CARRIER comes later from mHandler.
        return modembase.storeErrorCode(new AtCommandResult(AtCommandResult.ASYNC));
    }

    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Acts only while a voice dial is pending. It looks for an outgoing call (dir 0) with
            // the pending number; if several match, the last one listed wins.
            if (msg.what != CALL_STATE_CHANGED_EVENT || mProcessingNum == null
                    || modembase.callStates == null) {
                return;
            }
            CallStates.CallState call = null;
            for (CallStates.CallState cs : modembase.callStates.getCallStates()) {
                if (cs.dir == 0 && cs.number.equals(mProcessingNum)) {
                    call = cs;
                }
            }

            // No such call is left: the result is NO CARRIER (3), or BUSY (7) for the busy fail
            // cause. A RemoteException leaves it NO CARRIER. In both cases the ownership mark is
            // erased.
            if (call == null) {
                // The call ended before it was answered.
                int code = 3;
                try {
                    // 17: user busy
                    if (modembase.telephonyVoiceCall.getLastCallFailCause() == 17) {
                        code = 7;
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                modembase.callStates.eraseCallOwnerInfoInCach(mProcessingNum);
                mProcessingNum = null;
                modembase.sendAtCommandResult(new AtCommandResult(code));
            } else if (call.stat == CallStates.Stat.active) {
                mProcessingNum = null;
                modembase.sendAtCommandResult(modembase.storeErrorCode(new AtCommandResult(AtCommandResult.OK)));
            }
        }
    };
}
