/*
 * Implements +CHLD call-hold and multiparty control as an asynchronous request. handleSetCommand
 * predicts the call states the action should produce, sends the raw argument as an MMI string,
 * returns ASYNC and arms a 15-second timeout. The final result comes from whichever path fires
 * first: the command callback, a call-state change that matches the prediction, or the timeout.
 * Each path resets mProcessingAction to 26000, which marks the idle state, so only one result is
 * sent. The cached owner info for an accepted ringing call is erased on failure.
 */
package com.motorola.atcmd.Extension;

import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import com.motorola.android.telephony.AtCmdCallbackListener;
import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandHandlerExtApi;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.AtErrorCode;
import com.motorola.atcmd.base.CallStates;
import com.motorola.atcmd.base.ModemBase;

import java.util.ArrayList;

/**
 * AtCHLD class represents the at+chld command.
 */
public class AtCHLD extends AtCommandHandler implements AtCommandHandlerExtApi {
    private boolean mDepReady = false;
    /**
     * Action code of the request in flight, set by resetActionGoal. 26000 means no request is
     * pending, and a new set is refused while it holds any other value.
     */
    int mProcessingAction = 26000;
    /**
     * Expected state of each affected call after the action. A null stat means the call should be
     * gone. This list may become the classified list itself, and obtainActionGoal removes entries
     * from it as they are reached.
     */
    ArrayList<CallStates.CallState> actionGoal = new ArrayList<CallStates.CallState>();
    /**
     * Number whose owner info was cached for the pending request. It is erased when the request
     * ends with an error or timeout, and kept when the request succeeds.
     */
    String mNewOwnNumber = null;
    /**
     * Command completion callback. It is ignored when no request is pending, so a late callback
     * after a timeout or a call-state match sends nothing.
     */
    private AtCmdCallbackListener mCallListener = new AtCmdCallbackListener(){
        public void onComplete(int what, int operation, int result) {
            if (mProcessingAction != 26000) {
                if (mProcessingAction != what)
                    AtCommandLogUtil.logw("ATCMD", "what in onComplete is " +
                            what + " and mProcessingAction is " + mProcessingAction);
                // Cancels the pending timeout under the same lock handleSetCommand holds while
                // posting it, so the timeout cannot be posted after this removal.
                synchronized (mHandler) {
                    mHandler.removeMessages(0);
                }
                mProcessingAction = 26000;
                AtCommandLogUtil.logw("ATCMD", "result= " + result);

                // On success the owner info cache is kept and only the field is cleared. On
                // failure the cache entry is erased and the cause is mapped to an AT error through
                // callCause2AtErrorCode.
                if (result == 0) {
                    mNewOwnNumber = null;
                    modembase.sendAtCommandResult(modembase.storeErrorCode(
                            new AtCommandResult(AtCommandResult.OK)));
                } else {
                    if (mNewOwnNumber != null) {
                        modembase.callStates.eraseCallOwnerInfoInCach(mNewOwnNumber);
                        mNewOwnNumber = null;
                    }
                    AtErrorCode error = modembase.callStates.callCause2AtErrorCode(result);
                    modembase.sendAtCommandResult(modembase.storeErrorCode(
                            new AtCommandResult(error)));
                }
            }
        }
    };

    /**
     * Receives message 0 for the timeout and message 1 for call-state changes, the latter
     * registered in handlerDepsChanged. handleMessage is synchronized on the handler itself, the
     * same lock handleSetCommand takes.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public synchronized void handleMessage(Message msg) {
            switch (msg.what) {
                // Timeout: fires 15 s after the MMI was sent if nothing else has finished the
                // request, and reports CME_NETWORK_TIMEOUT.
                case 0:
                    if (mProcessingAction != 26000) {
                        mProcessingAction = 26000;
                        if (mNewOwnNumber != null) {
                            modembase.callStates.eraseCallOwnerInfoInCach(mNewOwnNumber);
                            mNewOwnNumber = null;
                        }
                        AtCommandLogUtil.loge("ATCMD", "Timeout waiting for CHLD");
                        modembase.sendAtCommandResult(modembase.storeErrorCode(
                                new AtCommandResult(AtErrorCode.CME_NETWORK_TIMEOUT)));
                    }
                    break;
                // A call-state change finishes the request with OK only once obtainActionGoal
                // finds every predicted state reached. Otherwise the request stays pending.
                case 1:
                    if (mProcessingAction != 26000 && obtainActionGoal()) {
                        synchronized(mHandler) {
                            mHandler.removeMessages(0);
                        }
                        mProcessingAction = 26000;
                        mNewOwnNumber = null;
                        modembase.sendAtCommandResult(modembase.storeErrorCode(
                                new AtCommandResult(AtCommandResult.OK)));
                    }
                    break;
             }
         }
     };

    public AtCHLD(ModemBase currModem) {
        super(currModem);
        // Allows 0, 1 or 2 each optionally followed by a call index 1 to 9, plus 3 and 4, for
        // example "12" or "2".
        mArgRegularExpr = "0|1[1-9]?|2[1-9]?|3|4";
    }

    public void handlerDepsChanged() {
        // Registers only when all three services are present. A RemoteException from
        // registerCallback is just printed, and the handler is still marked ready.
        if (!mDepReady && modembase.callStates != null &&
                modembase.telephonyVoiceCall != null &&
                modembase.telephonyAtCmdService != null) {
            modembase.getAtParser().register("+CHLD", this);
            try {
                modembase.telephonyAtCmdService.registerCallback(0, mCallListener.callback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            modembase.callStates.listenCallStateChanged(mHandler, 1);
            mDepReady = true;
        } else if (mDepReady && (modembase.callStates == null ||
                modembase.telephonyVoiceCall == null ||
                modembase.telephonyAtCmdService == null)) {
            modembase.getAtParser().unregister("+CHLD");
            cleanUp();
            mDepReady = false;
        }
    }

    /**
     * Unregisters the call callback and fails any pending CHLD request.
     */
    public void cleanUp() {
        // Only acts after a successful registration. A pending request is failed with
        // CME_PHONE_FAILURE so the host is not left waiting.
        if (mDepReady) {
            if (modembase.telephonyAtCmdService != null) {
                try {
                    modembase.telephonyAtCmdService.unRegisterCallback(mCallListener.callback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            if (mProcessingAction != 26000) {
                synchronized(mHandler) {
                    mHandler.removeMessages(0);
                }
                modembase.sendAtCommandResult(modembase.storeErrorCode(
                        new AtCommandResult(AtErrorCode.CME_PHONE_FAILURE)));
                mProcessingAction = 26000;
                if (mNewOwnNumber != null && modembase.callStates != null) {
                    modembase.callStates.eraseCallOwnerInfoInCach(mNewOwnNumber);
                }
                mNewOwnNumber = null;
            }
        }
        super.cleanUp();
    }

    /**
     * {@inheritDoc}
     */
    public AtCommandResult handleSetCommand(Object[] args) {
        AtCommandResult result;
        // Only one request may be in flight, so a second AT+CHLD before completion gets
        // CME_OPERATION_NOT_ALLOWED.
        if (mProcessingAction != 26000) {
            result = modembase.storeErrorCode(
                new AtCommandResult(AtErrorCode.CME_OPERATION_NOT_ALLOWED));
        } else {
            String param = args[0].toString();
            // The goal and action code are set before sending, so callbacks arriving right after
            // sendSS already see a pending request.
            mProcessingAction = resetActionGoal(param);
            // The lock is held across sendSS and posting the timeout, so the completion paths that
            // remove message 0 under the same lock cannot run before it is posted.
            synchronized(mHandler) {
                try {
                    // A nonzero return or a RemoteException undoes the pending state and any owner
                    // cache entry, then answers CME_PHONE_FAILURE.
                    if (modembase.mmiCodeService.sendSS(args[0].toString()) != 0) {
                        AtCommandLogUtil.loge("ATCMD", "MMICodeService.sendSS return fail");
                        mProcessingAction = 26000;
                        if (mNewOwnNumber != null) {
                            modembase.callStates.eraseCallOwnerInfoInCach(mNewOwnNumber);
                            mNewOwnNumber = null;
                        }
                        return modembase.storeErrorCode(
                                new AtCommandResult(AtErrorCode.CME_PHONE_FAILURE));
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                    mProcessingAction = 26000;
                    if (mNewOwnNumber != null) {
                        modembase.callStates.eraseCallOwnerInfoInCach(mNewOwnNumber);
                        mNewOwnNumber = null;
                    }
                    return modembase.storeErrorCode(
                            new AtCommandResult(AtErrorCode.CME_PHONE_FAILURE));
                }
                Message msg = Message.obtain(mHandler, 0);
                mHandler.sendMessageDelayed(msg, 15000);
            }
            result = modembase.storeErrorCode(new AtCommandResult(AtCommandResult.ASYNC));
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    public AtCommandResult handleTestCommand() {
        return new AtCommandResult("+CHLD: (0,1,1x,2,2x,3,4)");
    }

    private int resetActionGoal (String param) {
        // The default 25000 is returned for "1x" and for "1" when foreground calls exist. Each
        // other case sets its own code, and the default branch returns the idle code 26000.
        int actionCode = 25000;
        CallStates.ClassifiedCallStates classified = modembase.callStates.getClassifiedCallStates();
        actionGoal.clear();
        // "0" predicts that the ringing call disappears (rejected). If there is no ringing call,
        // it predicts that every background call disappears.
        switch (param.charAt(0)) {
            case '0':
                if (classified.ringingCall != null) {
                    AtCommandLogUtil.logd("ATCMD", "MmiCode 0: rejectCall");
                    classified.ringingCall.stat = null;
                    actionGoal.add(classified.ringingCall);
                } else
                 if (classified.backgroundCalls.size() > 0) {
                    AtCommandLogUtil.logd("ATCMD", "MmiCode 0: hangupWaitingOrBackground");
                    for (CallStates.CallState callstate : classified.backgroundCalls) {
                        callstate.stat = null;
                    }
                    actionGoal = classified.backgroundCalls;
                }
                actionCode = 23000;
                break;
            case '1':
                // "1x" takes the single digit after the '1' as the index. For example, "13"
                // predicts that foreground call 3 disappears.
                if (param.length() > 1) {
                    char ch = param.charAt(1);
                    int callIndex = ch - '0';
                    AtCommandLogUtil.logd("ATCMD",
                            "MmiCode 1: hangupConnectionByIndex " + callIndex);
                    for (CallStates.CallState callstate : classified.foregroundCalls) {
                        if (callstate.idx == callIndex) {
                            callstate.stat = null;
                            actionGoal.add(callstate);
                        }
                    }
                } else {
                    // A plain "1" caches the owner info of any ringing call first. With foreground
                    // calls, all of them are predicted gone. Otherwise the background calls, or
                    // failing those the ringing call, are predicted active, with code 20000.
                    if (classified.ringingCall != null) {
                        mNewOwnNumber = classified.ringingCall.number;
                        modembase.callStates.setCallOwnerInfoInCach(modembase,
                                classified.ringingCall.number);
                    }
                    if (classified.foregroundCalls.size() > 0) {
                        AtCommandLogUtil.logd("ATCMD",
                                "MmiCode 1: hangupForegroundResumeBackground");
                        for (CallStates.CallState callstate : classified.foregroundCalls) {
                            callstate.stat = null;
                        }
                        actionGoal = classified.foregroundCalls;
                    } else {
                        AtCommandLogUtil.logd("ATCMD",
                                "MmiCode 1: switchWaitingOrHoldingAndActive");
                        if (classified.backgroundCalls.size() > 0) {
                            for (CallStates.CallState callstate : classified.backgroundCalls) {
                                callstate.stat = CallStates.Stat.active;
                            }
                            actionGoal = classified.backgroundCalls;
                        } else if (classified.ringingCall != null) {
                            classified.ringingCall.stat = CallStates.Stat.active;
                            actionGoal.add(classified.ringingCall);
                        }
                        actionCode = 20000;
                    }
                }
                break;
            case '2':
                // "2x" predicts that the indexed foreground call ends up active and no longer
                // multiparty, with code 21000.
                if (param.length() > 1) {
                    char ch = param.charAt(1);
                    int callIndex = ch - '0';
                    AtCommandLogUtil.logd("ATCMD", "MmiCode 2: separate call " + callIndex);
                    for (CallStates.CallState callstate : classified.foregroundCalls) {
                        if (callstate.idx == callIndex) {
                            callstate.isMpty = false;
                            callstate.stat = CallStates.Stat.active;
                            actionGoal.add(callstate);
                        }
                    }
                    actionCode = 21000;
                } else {
                    // A plain "2" accepts the ringing call, caching its owner info and predicting
                    // it active. Without a ringing call, every background call is predicted
                    // active.
                    if (classified.ringingCall != null) {
                        AtCommandLogUtil.logd("ATCMD", "MmiCode 2: accept ringing call");
                        mNewOwnNumber = classified.ringingCall.number;
                        modembase.callStates.setCallOwnerInfoInCach(modembase,
                                classified.ringingCall.number);
                        classified.ringingCall.stat = CallStates.Stat.active;
                        actionGoal.add(classified.ringingCall);
                    } else {
                        AtCommandLogUtil.logd("ATCMD", "MmiCode 2: switchWaitingOrHoldingAndActive");
                        for (CallStates.CallState callstate : classified.backgroundCalls) {
                            callstate.stat = CallStates.Stat.active;
                        }
                        actionGoal = classified.backgroundCalls;
                    }
                    actionCode = 20000;
                }
                break;
            case '3':
                AtCommandLogUtil.logd("ATCMD", "MmiCode 3: merge calls");
                // "3" predicts that every background call becomes active and multiparty.
                for (CallStates.CallState callstate : classified.backgroundCalls) {
                    callstate.stat = CallStates.Stat.active;
                    callstate.isMpty = true;
                }
                actionGoal = classified.backgroundCalls;
                actionCode = 24000;
                break;
            case '4':
                AtCommandLogUtil.logd("ATCMD", "MmiCode 4: explicit call transfer");
                // "4" predicts only that a ringing call disappears. With no ringing call the goal
                // stays empty, and the first call-state change completes the request.
                if (classified.ringingCall != null) {
                    classified.ringingCall.stat = null;
                    actionGoal.add(classified.ringingCall);
                }
                actionCode = 22000;
                break;
             default:
                actionCode = 26000;
                break;
           }
        return actionCode;
    }

    /**
     * Checks the live call list against actionGoal and drops each goal that has been reached, so
     * progress carries over between call-state changes. It returns true at once for an empty goal.
     * A live call whose index matches a goal but whose stat or multiparty flag differs makes it
     * return false without removing anything. A goal with a null stat counts as reached only when
     * no live call has its index. For example, with goals {1: gone, 2: active}, a live call 2
     * still on hold gives false, and a later list holding only an active call 2 gives true.
     */
    private boolean obtainActionGoal() {
        boolean success = true;
        if (!actionGoal.isEmpty()) {
            ArrayList<CallStates.CallState> achieveGoal
                 = new ArrayList<CallStates.CallState>();
            ArrayList<CallStates.CallState> callstates = modembase.callStates.getCallStates();
            for (CallStates.CallState callstate : callstates) {
                for (CallStates.CallState goalstate : actionGoal) {
                    if (callstate.idx == goalstate.idx) {
                        if (callstate.stat == goalstate.stat &&
                                callstate.isMpty == goalstate.isMpty) {
                            achieveGoal.add(goalstate);
                            break;
                        } else {
                            return false;
                        }
                    }
                }
            }

            for (CallStates.CallState goalstate : actionGoal) {
                if (goalstate.stat == null) {
                    achieveGoal.add(goalstate);
                }
            }

            // Achieved goals are removed after the scan rather than during it, so the goal list is
            // not modified while it is being iterated.
            for (CallStates.CallState goalstate : achieveGoal) {
                actionGoal.remove(goalstate);
            }
            // Any goal still left, such as one awaiting a state that no live call shows yet, keeps
            // the request pending.
            if (!actionGoal.isEmpty()) {
                success = false;
            }
        }
        return success;
    }
}
