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

/**
 * Handles the "A" answer command. The final result comes later from mHandler, once the call is
 * active or the wait has timed out.
 */
public class AtA extends AtCommandHandler implements AtCommandHandlerExtApi {
    // Message codes handled by mHandler.
    private static final class Event {
        static final int TIME_OUT_EVENT = 0;
        static final int CALL_STATE_CHANGED_EVENT = 1;
    }

    private boolean mDepReady = false;

    // Null if no processing is on-going.
    String mProcessingNum = null;

    public AtA(ModemBase mb) {
        super(mb);
    }

    public void handlerDepsChanged() {
        // Registers for "A" only when both call states and voice-call access exist; mDepReady
        // keeps the parser registration and the listener from being added twice.
        if (!mDepReady && modembase.callStates != null && modembase.telephonyVoiceCall != null) {
            modembase.getAtParser().register(Character.valueOf('A'), this);

            modembase.callStates.listenCallStateChanged(mHandler, Event.CALL_STATE_CHANGED_EVENT);

            mDepReady = true;
        } else if (mDepReady && (modembase.callStates == null
                || modembase.telephonyVoiceCall == null)) {
            modembase.getAtParser().unregister(Character.valueOf('A'));

            // Must run before mDepReady is cleared, because cleanUp only fails a pending answer
            // while mDepReady is true.
            cleanUp();

            mDepReady = false;
        }
    }

    @Override
    public void cleanUp() {
        // A pending answer gets CME_PHONE_FAILURE as its final result, so the command still
        // receives exactly one reply.
        if (mDepReady && mProcessingNum != null) {
            // an answer is pending, drop its timeout
            synchronized (mHandler) {
                // Without this the later timeout would send a second final result.
                mHandler.removeMessages(Event.TIME_OUT_EVENT);
            }

            modembase.sendAtCommandResult(modembase.storeErrorCode(new AtCommandResult(
                    AtErrorCode.CME_PHONE_FAILURE)));
            mProcessingNum = null;
        }

        super.cleanUp();
    }

    public AtCommandResult handleBasicCommand(String arg) {
        AtCommandResult ret;

        // Only one answer may be pending at a time; a second "A" is rejected with
        // CME_OPERATION_NOT_ALLOWED.
        if (mProcessingNum != null) {
            ret = modembase.storeErrorCode(new AtCommandResult(
                    AtErrorCode.CME_OPERATION_NOT_ALLOWED));

            /*
             * mProcessingNum is not reset here; the pending answer resets it
             * when it completes or times out.
             */
        } else {
            CallStates.CallState call;

            call = modembase.callStates.getWaitingOrRingingCall();

            // Only a call whose stat is incoming is answered; with no such call, result 0 is
            // returned and nothing else happens.
            if (call == null || !call.stat.equals(CallStates.Stat.incoming)) {
                ret = modembase.storeErrorCode(new AtCommandResult(AtCommandResult.OK));
            } else {
                // Set before answering so that any "A" arriving meanwhile is rejected.
                mProcessingNum = call.number;

                // handleMessage holds the same lock, so call-state events cannot be handled until
                // the owner is recorded and the timeout is queued.
                synchronized(mHandler) {
                    // record the call owner for later usage.
                    modembase.callStates.setCallOwnerInfoInCach(modembase, call.number);
                    try {
                        if (modembase.telephonyVoiceCall.answerCall() != 0) {
                            AtCommandLogUtil.loge("ATCMD","VoiceCall.answerCall return fail");
                            // Undoes the owner record and clears the pending state, so the next
                            // "A" is accepted again.
                            modembase.callStates.eraseCallOwnerInfoInCach(mProcessingNum);
                            mProcessingNum = null;

                            return modembase.storeErrorCode(new AtCommandResult(
                                AtErrorCode.CME_PHONE_FAILURE));
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();

                        modembase.callStates.eraseCallOwnerInfoInCach(mProcessingNum);
                        mProcessingNum = null;
                        return modembase.storeErrorCode(new AtCommandResult(
                                AtErrorCode.CME_PHONE_FAILURE));
                    }

                    /*
                     * Give up waiting for the call to become active after 10s.
                     */
                    Message msg = Message.obtain(mHandler, Event.TIME_OUT_EVENT);
                    // Delay is 10000 ms, which is 10 s.
                    mHandler.sendMessageDelayed(msg,
                            10000L);
                }

                /*
                 * The final result is sent later by mHandler, once the call is
                 * active or the wait has timed out.
                 */

                ret = modembase.storeErrorCode(new AtCommandResult(AtCommandResult.ASYNC));
            }
        }

        return ret;
    }

    // Handling of telephony async events:
    private final Handler mHandler = new Handler() {

        @Override
        public synchronized void handleMessage(Message msg) {
            switch (msg.what) {
                case Event.TIME_OUT_EVENT:
                    /*
                     * Ok, we've seen absolutely no take-call event, just
                     * assume something is wrong now.
                     */
                    if (mProcessingNum != null) {
                        // remove call owner info from cach due to error
                        modembase.callStates.eraseCallOwnerInfoInCach(mProcessingNum);

                        // This is the only final result sent when no active own call shows up.
                        modembase.sendAtCommandResult(modembase.storeErrorCode(new AtCommandResult(
                                AtErrorCode.CME_NETWORK_TIMEOUT)));

                        mProcessingNum = null;
                    }

                    break;
                case Event.CALL_STATE_CHANGED_EVENT:
                    // Check to see if the event would lead here to a taken call
                    if (mProcessingNum != null) {
                        CallStates.CallState call;

                        // Finds the call recorded by setCallOwnerInfoInCach in handleBasicCommand.
                        call = modembase.callStates.getActiveOwnCall(modembase);

                        if (call != null) {
                            // There is an active call of the owner, the call got taken
                            synchronized(mHandler) {
                                // Stops the timeout from sending CME_NETWORK_TIMEOUT after this
                                // success.
                                mHandler.removeMessages(Event.TIME_OUT_EVENT);
                            }

                            modembase.sendAtCommandResult(modembase
                                    .storeErrorCode(new AtCommandResult(AtCommandResult.OK)));

                            mProcessingNum = null;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
