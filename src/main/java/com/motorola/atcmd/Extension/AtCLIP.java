/*
 * Serves +CLIP. The set form only stores the requested setting in modembase's shared data, while
 * the read form asks the supplementary service for the line identification state and answers
 * asynchronously. A read sets isProcessing, issues the query and posts a 10-second timeout on
 * mHandler. Whichever of the service callback and the timeout runs first clears the flag and sends
 * the single reply. Locking on mHandler orders the query, the timeout posting, the callback and
 * cleanUp against one another.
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
import com.motorola.atcmd.base.ModemBase;

public class AtCLIP extends AtCommandHandler implements AtCommandHandlerExtApi {
    private boolean mDepReady = false;
    /**
     * Set while one read waits for its answer; a second read is refused while it is true, and
     * whichever path clears it first owns the reply.
     */
    boolean isProcessing = false;

    private final Handler mHandler = new Handler() {
        @Override
        public synchronized void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:    // Timeout
                    if(isProcessing) {
                        // release the lock and in failure state
                        isProcessing = false;
                        AtCommandLogUtil.loge("ATCMD", "Timeout waiting for clip read operation");
                        modembase.sendAtCommandResult(new AtCommandResult(
                                                AtErrorCode.CME_PHONE_FAILURE));
                    }
                    break;
            }
        }
    };

    public AtCLIP(ModemBase currModem) {
        super(currModem);
        mArgRegularExpr = "0|1";
        reset(false);
    }

    public void handlerDepsChanged() {
        if(!mDepReady && modembase.telephonyAtCmdService != null &&
                        modembase.supplementaryService != null) {
            modembase.getAtParser().register("+CLIP", this);
            // A failed callback registration is only logged; the command stays registered and
            // readiness is still set.
            try {
                modembase.telephonyAtCmdService.registerCallback(0,
                         mCallListener.callback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            mDepReady = true;
        } else if(mDepReady && (modembase.telephonyAtCmdService == null ||
                                         modembase.supplementaryService == null)) {
            // cleanUp must run before mDepReady is cleared, because it only unregisters the
            // callback and fails a pending read while mDepReady is true.
            modembase.getAtParser().unregister("+CLIP");
            cleanUp();

            mDepReady = false;
        }
    }

    @Override
    public void cleanUp() {
        if(mDepReady) {
            if(modembase.telephonyAtCmdService != null) {
                try {
                    modembase.telephonyAtCmdService.unRegisterCallback(mCallListener.callback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            // A pending read is failed here, and its timeout is removed under the lock, so neither
            // the callback nor the timeout replies again.
            if(isProcessing) {
                synchronized (mHandler) {
                    mHandler.removeMessages(0);
                }
                isProcessing = false;
                modembase.sendAtCommandResult(new AtCommandResult(
                                        AtErrorCode.CME_PHONE_FAILURE));
            }
        }
        super.cleanUp();
    }

    private AtCmdCallbackListener mCallListener = new AtCmdCallbackListener() {
        public void onComplete(int what, int operation, int result) {
            // 2000: line identification query transaction, 200: query operation
            if(what == 2000 && operation == 200 && isProcessing) {
                // This takes the same lock that handleReadCommand holds while posting the timeout.
                // A completion that arrives early waits until the timeout is queued, and then
                // removes it. The timeout handler holds it too, so only one of them answers.
                synchronized (mHandler) {
                    if (!isProcessing) {
                        return;
                    }
                    isProcessing = false;
                    mHandler.removeMessages(0);
                }

                if(result < 0) {
                    AtCommandLogUtil.loge("ATCMD", "onComplete return fail, result="+result);
                    modembase.sendAtCommandResult(new AtCommandResult(
                                            AtErrorCode.CME_PHONE_FAILURE));
                } else {
                    // +CLIP has no method to get the current clip process status
                    // store the setting in modembase
                    Integer value = (Integer) modembase.getShareData(
                                        ModemBase.ShareDataKey.KEY_CLIP, 0);
                    // The first field is the stored setting and the second the service result as
                    // returned; for example, stored 1 and result 0 give +CLIP: 1,0.
                    modembase.sendAtCommandResult(new AtCommandResult(
                         "+CLIP: " + value + "," + result));
                }
            }
        }
    };

    /**
     * Only stores the value for later read replies; no service call is made, so OK is returned at
     * once.
     */
    public AtCommandResult handleSetCommand(Object[] args) {
        Integer value = (Integer) args[0];
        modembase.setShareData(ModemBase.ShareDataKey.KEY_CLIP, value);
        return new AtCommandResult(AtCommandResult.OK);
    }

    public void reset(boolean nvm_too) {
        // default setting is 0
        modembase.setShareData(ModemBase.ShareDataKey.KEY_CLIP, 0);
    }

    public AtCommandResult handleTestCommand() {
        return new AtCommandResult("+CLIP: (0-1)");
    }

    public AtCommandResult handleReadCommand() {
        if(isProcessing) {
            AtCommandLogUtil.loge("ATCMD", "One CLIP Read operation is processing");
            return new AtCommandResult(AtErrorCode.CME_OPERATION_NOT_ALLOWED);
        } else {
            // The flag is set before the lock is taken. If the query fails immediately, the flag
            // is reset and the reply is given directly, so no timeout is posted.
            isProcessing = true;
            int r = 0;
            synchronized (mHandler) {
                try {
                    r = modembase.supplementaryService.queryLineIdentification(2000);
                    // A non-zero return means the query was not started and no callback will come.
                    if(r != 0) {
                        AtCommandLogUtil.loge("ATCMD", "SupplementaryService.queryLineIdentification(2000) return fail");
                        isProcessing = false;
                        return new AtCommandResult(AtErrorCode.CME_PHONE_FAILURE);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                    isProcessing = false;
                    return new AtCommandResult(AtErrorCode.CME_PHONE_FAILURE);
                }
                // fail the read if no answer arrives within 10 seconds
                Message msg = Message.obtain(mHandler, 0);
                mHandler.sendMessageDelayed(msg, 10000L);
            }
            return new AtCommandResult(AtCommandResult.ASYNC);
        }
    }
}
