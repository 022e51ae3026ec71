/*
 * Handles +CCWA call waiting. It stores <n> in shared data under KEY_CCWA and, when a mode is
 * given, asks the supplementary service to enable, disable or query call waiting.
 * handlerDepsChanged registers the command and callback only while telephonyAtCmdService and
 * supplementaryService are both present. Network requests return ASYNC, and mCallListener later
 * sends the final line. isActive marks a pending request, so losing a dependency answers it with a
 * phone-failure error.
 */
package com.motorola.atcmd.Extension;

import android.os.RemoteException;

import com.motorola.android.telephony.AtCmdCallbackListener;
import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandHandlerExtApi;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.AtErrorCode;
import com.motorola.atcmd.base.ModemBase;
import com.motorola.atcmd.base.ModemBase.ShareDataKey;

public class AtCCWA extends AtCommandHandler implements
        AtCommandHandlerExtApi {

    private int mN = 0;

    /**
     * Not reset between commands. A one-argument command leaves it unchanged, but handleSetCommand
     * returns before reading it in that case.
     */
    private int mMode = 0;

    // plus dependency flag
    private boolean depReady = false;

    private boolean isActive = false;

    private AtCmdCallbackListener mCallListener = new AtCmdCallbackListener() {

        // The 3000/100 pair is answered OK on result 0 and ERROR otherwise. The 3000/200 pair
        // reports a non-negative result with class 1, e.g. 1 gives +CCWA: 1,1. Other pairs send
        // nothing but still clear isActive.
        public void onComplete(int serviceType, int requestType, int result) {
            isActive = false;
            AtCommandLogUtil.logd("ATCMD", "onComplete processing!");
            if ((serviceType == 3000)
                    && (requestType == 100)) {
                if (0 == result) {
                    modembase.sendAtCommandResult(new AtCommandResult(
                            AtCommandResult.OK));
                } else {
                    modembase.sendAtCommandResult(new AtCommandResult(
                            AtCommandResult.ERROR));
                }

            } else if ((serviceType == 3000)
                    && (requestType == 200)) {
                if (result >= 0) {// 0--disabled, 1--enabled
                    modembase.sendAtCommandResult(new AtCommandResult(
                            "+CCWA: " + result + "," + "1"));
                } else {
                    modembase.sendAtCommandResult(new AtCommandResult(
                            AtCommandResult.ERROR));
                }
            }
        }

    };

    public AtCCWA(ModemBase mb) {
        super(mb);
        // Accepts <n> 0-1, then optionally <mode> 0-2, then optionally <class> 1.
        mArgRegularExpr = "[0-1](\\,[0-2](\\,1)?)?";
    }

    @Override
    public void cleanUp() {
        if (true == depReady) {
            try {
                modembase.telephonyAtCmdService
                        .unRegisterCallback(mCallListener.callback);
            } catch (Exception exp) {
                AtCommandLogUtil.loge("ATCMD", "UnregisterCallback failed!");
            }
        }
        
        super.cleanUp();
    }

    /**
     * Register/Unregister command when dependencies ready/lose.
     */
    public void handlerDepsChanged() {

        // Only a change of state acts here: either service missing tears down, and depReady is set
        // even if registerCallback throws.
        if (false == depReady && null != modembase.telephonyAtCmdService
                && null != modembase.supplementaryService) {
            modembase.getAtParser().register("+CCWA", this);
            try {
                modembase.telephonyAtCmdService.registerCallback(0,
                        mCallListener.callback);

            } catch (RemoteException e) {
                e.printStackTrace();
                AtCommandLogUtil.logd("ATCMD", "registerCallback failed!");
            }

            depReady = true;

        } else if (true == depReady
                && (null == modembase.telephonyAtCmdService || null == modembase.supplementaryService)) {

            modembase.getAtParser().unregister("+CCWA");

            if (true == isActive) {
                modembase.sendAtCommandResult(new AtCommandResult(
                        AtErrorCode.CME_PHONE_FAILURE));
            }
            isActive = false;
            depReady = false;
        }
        return;
    }

    // AT+CCWA=<n>,<mode>,<class>
    private int parseArgs(Object[] objs) {
        int ret = 0;
        if (1 == objs.length) { // AT+CCWA=<n>
            mN = (Integer) objs[0];
        } else if ((2 == objs.length) || (3 == objs.length)) {
            mN = (Integer) objs[0];
            mMode = (Integer) objs[1];
        } else {
            ret = -1;
        }

        return ret;
    }

    public AtCommandResult handleSetCommand(Object[] args) {
        AtCommandLogUtil.logd("ATCMD", "Enter handleSetCommand");
        int err = parseArgs(args);

        if (0 != err) {
            // Parse Args error
            AtCommandLogUtil.logd("ATCMD", "parse args error!!!");
            return new AtCommandResult(AtCommandResult.ERROR);
        }

        // Stored before any network request, so the read command reflects <n> even when the
        // request later fails.
        modembase.setShareData(ShareDataKey.KEY_CCWA, mN);
        // AT+CCWA=<n>
        if (1 == args.length) {
            return new AtCommandResult(AtCommandResult.OK);
        }
        // Invoke service to Send to network to request registering or
        // disabling call waiting
        if (2 == mMode) {
            // request to query call waiting status from network.
            try {
                modembase.supplementaryService.queryCallWaiting();
            } catch (RemoteException e) {
                e.printStackTrace();
                AtCommandLogUtil.logd("ATCMD", "queryCallWaiting failed!");
                return new AtCommandResult(AtCommandResult.ERROR);
            }
        } else {
            boolean enableCCWA = false;
            if (1 == mMode) {
                enableCCWA = true;
            }
            // Enable/Disable waiting to the network
            try {
                modembase.supplementaryService.setCallWaiting(enableCCWA);
            } catch (RemoteException e) {
                e.printStackTrace();
                AtCommandLogUtil.logd("ATCMD", "setCallWaiting failed!");
                return new AtCommandResult(AtCommandResult.ERROR);
            }
        }
        // Set only after the call succeeds, so an immediate RemoteException leaves nothing
        // pending.
        isActive = true;
        return new AtCommandResult(AtCommandResult.ASYNC);
    }

    public AtCommandResult handleReadCommand() {
        // Reports only the stored <n>, defaulting to 0, without asking the network.
        Integer value = (Integer) modembase.getShareData(ShareDataKey.KEY_CCWA,
                0);
        return new AtCommandResult("+CCWA: " + value);
    }

    public AtCommandResult handleTestCommand() {
        return new AtCommandResult("+CCWA: (0-1)");
    }

}
