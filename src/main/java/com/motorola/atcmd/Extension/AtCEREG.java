/*
 * Tracks EPS registration state (stat, LAC, cell id, access technology and routing area code) and
 * serves the AT+CEREG set, read and test commands. The telephony AT command service reports
 * results through mAtCmdCallbackListener. Each callback compares the reported values with the copy
 * in SyncedData, marks what changed in a BitSet, and hands that set to sendIndicator.
 * sendIndicator sends an unsolicited +CEREG line only when the network type is LTE and the stored
 * <n> asks for one. All reads and writes of SyncedData are done while holding its monitor.
 * handlerDepsChanged must succeed before callbacks are acted on and before +CEREG is registered
 * with the parser; cleanUp undoes the constructor's listening and that registration.
 */
package com.motorola.atcmd.Extension;

import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.motorola.android.telephony.AtCmdCallbackListener;
import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandHandlerExtApi;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.ModemBase;

import java.util.BitSet;

/**
 * AT Command Handler for AT+CEREG
 */
public class AtCEREG extends AtCommandHandler implements AtCommandHandlerExtApi {

    /* class variables */
    private SyncedData mSyncedData;

    /* flag variable */
    private boolean mRegisterStatus;

    /* AT+CEREG status flags */
    final String STATE_NOT_REG = "0";
    final String STATE_REG = "1";
    final String STATE_SEARCH_TO_REG = "2";
    final String STATE_REG_DENIED = "3";
    final String STATE_UNKOWN = "4";
    final String STATE_ROAMING = "5";

    /**
     * Values of <n> stored in SyncedData.mN: 0 sends no unsolicited lines, 1 reports stat only, 2
     * also reports location fields.
     */
    final int NETWORK_UNSOLICITED_RESULT_CODE_DISABLE = 0;
    final int NETWORK_UNSOLICITED_RESULT_CODE_ENABLE = 1;
    final int NETWORK_LOCATION_UNSOLICITED_RESULT_CODE_ENABLE = 2;

    /**
     * Registered in the constructor for cell location and service state events, but the only
     * override here just logs, so it changes no state.
     */
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onDataConnectionStateChanged(int state) {
            AtCommandLogUtil.logd("ATCMD", "enter onDataConnectionStateChanged()!");
        }
    };

    /**
     * Receives asynchronous results from the telephony AT command service once handlerDepsChanged
     * has registered its callback, and turns them into SyncedData updates and unsolicited
     * indications.
     */
    private AtCmdCallbackListener mAtCmdCallbackListener = new AtCmdCallbackListener() {

        /*
         * call-back with the result of the RAC query
         */
        public void onComplete(int what, int operation, int result) {
            AtCommandLogUtil.logd("ATCMD", "enter onComplete()!");
            // 15000: RAC request, 200: query operation
            if (what == 15000
                    && operation == 200) {
                synchronized (mSyncedData) {

                    AtCommandLogUtil.logd("ATCMD", "what = AtCmdConstants.TT_RAC");
                    AtCommandLogUtil.logd("ATCMD",
                            "operation = AtCmdConstants.OP_QUERY");
                    AtCommandLogUtil.logd("ATCMD", "result = " + result);
                    AtCommandLogUtil.logd("ATCMD", "mSyncedData.mRac = "
                            + mSyncedData.mRac);

                    BitSet valueChangeBitSet = new BitSet();
                    valueChangeBitSet.clear();

                    // A result of -1 means no RAC is known. It resets mRac without sending
                    // anything, so later reads and indications leave out the <rac> field.
                    if (result != -1) {
                        // Only a real change sets bit 4. For example, with mRac at 12 and result
                        // 12, no indication is sent.
                        if (result != mSyncedData.mRac) {
                            AtCommandLogUtil.logd("ATCMD",
                                    "need update mSyncedData.mRac and send indicator to the terminal if <n> != 0 .");
                            mSyncedData.mRac = result;
                            // note: rac is the 5th param, so set the correspondent bit in the bitset.
                            valueChangeBitSet.set(4);
                            if (!valueChangeBitSet.isEmpty()) {
                                sendIndicator(valueChangeBitSet);
                            }
                        }
                    } else {
                        mSyncedData.mRac = -1;
                    }
                }
            }
        }

        @Override
        public void onNetworkStateChange() {
            AtCommandLogUtil.logd("ATCMD", "enter onNetworkStateChange()!");

            // Triggers the two asynchronous queries whose replies arrive in
            // onGPRSRegistrationStateComplete and onComplete.
            if (modembase.networkService == null) {
                AtCommandLogUtil.loge("ATCMD", "modembase.networkService is null!");
            } else {
                try {
                    modembase.networkService.getRawGPRSRegistrationState();
                    AtCommandLogUtil.logd("ATCMD",
                            "called: modembase.networkService.getRawGPRSRegistrationState()!");
                } catch (RemoteException e) {
                    // Skipping the RAC query after a failed state query keeps the two lookups
                    // paired, so no RAC update is made without a fresh registration state.
                    e.printStackTrace();
                    // if getRawGPSRegisterStatus fail, we should not call queryNetworkRac
                    return;
                }

                try {
                    modembase.networkService.queryNetworkRac();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        /*
         * call-back with the raw GPRS registration state (stat, lac, ci)
         */
        public void onGPRSRegistrationStateComplete(String[] rawStr) {
            String[] rawNetworkRegisterState = rawStr;
            AtCommandLogUtil.logd("ATCMD",
                    "enter onGPRSRegistrationStateComplete()");

            // Replies that arrive while the handler is not registered are dropped, and SyncedData
            // keeps its previous values.
            if (!mRegisterStatus) {
                AtCommandLogUtil.logd("ATCMD",
                        "Register status is not OK! do nothing except only return!");
                return;
            }

            // A null reply is treated as three null fields. In the steps below it becomes stat "4"
            // and empty LAC and CI.
            if (rawNetworkRegisterState == null) {
                AtCommandLogUtil.logd("ATCMD",
                        "rawNetworkRegisterState is null!");
                rawNetworkRegisterState = new String[] {
                        null, null, null
                };
            } else {
                AtCommandLogUtil.logd("ATCMD",
                        "rawNetworkRegisterState is not null!");
            }

            AtCommandLogUtil.logd("ATCMD",
                    "rawNetworkRegisterState[0] = " + rawNetworkRegisterState[0]);
            AtCommandLogUtil.logd("ATCMD",
                    "rawNetworkRegisterState[1] = " + rawNetworkRegisterState[1]);
            AtCommandLogUtil.logd("ATCMD",
                    "rawNetworkRegisterState[2] = " + rawNetworkRegisterState[2]);

            // after we get the latest registration status(0:not_reg, 1:reg, 4:unkown, 5:roaming),
            // update the synced data and send the indicator to the terminal.
            synchronized (mSyncedData) {

                // Bits 0 to 4 stand for stat, lac, ci, act and rac, matching their positions in
                // the +CEREG response, so sendIndicator can tell which fields changed.
                BitSet valueChangeBitSet = new BitSet();
                valueChangeBitSet.clear();

                // 1) register state update and decide whether we need to send indicator to
                // the terminal
                if (!mSyncedData.mStat.equals(rawNetworkRegisterState[0])) {
                    AtCommandLogUtil.logd("ATCMD",
                            "mSyncedData.mStat != rawNetworkRegisterState[0] ");

                    AtCommandLogUtil.logd("ATCMD",
                            "mSyncedData.mStat = " + mSyncedData.mStat);
                    AtCommandLogUtil.logd("ATCMD",
                            "rawNetworkRegisterState[0] = " + rawNetworkRegisterState[0]);

                    // For a null stat, the bit is set only when the stored stat was not already
                    // "4", so repeated null replies send nothing new.
                    if (rawNetworkRegisterState[0] == null) {
                        // if the value is a null
                        AtCommandLogUtil.logd("ATCMD",
                                "rawNetworkRegisterState[0] is a null reference!");
                        if (!mSyncedData.mStat.equals(STATE_UNKOWN)) {
                            mSyncedData.mStat = STATE_UNKOWN;
                            // note: stat is the 1st param, so we should set the correspondent bit
                            // in the bitset.
                            valueChangeBitSet.set(0);
                        }
                    } else if (rawNetworkRegisterState[0].equals(STATE_NOT_REG) ||
                            rawNetworkRegisterState[0].equals(STATE_REG) ||
                            rawNetworkRegisterState[0]
                                    .equals(STATE_SEARCH_TO_REG) ||
                            rawNetworkRegisterState[0]
                                    .equals(STATE_REG_DENIED) ||
                            rawNetworkRegisterState[0]
                                    .equals(STATE_UNKOWN) ||
                            rawNetworkRegisterState[0]
                                    .equals(STATE_ROAMING)) {
                        // if the value is a valid one!
                        mSyncedData.mStat = rawNetworkRegisterState[0];
                        // note: stat is the 1st param, so we should set the correspondent bit
                        // in the bitset.
                        valueChangeBitSet.set(0);
                    } else {
                        // if the value is an illegal one, fall back to "unknown"
                        AtCommandLogUtil.logd("ATCMD",
                                "rawNetworkRegisterState[0] is a illegal value! So set the mSyncedData.mStat = 4");
                        if (!mSyncedData.mStat.equals(STATE_UNKOWN)) {
                            mSyncedData.mStat = STATE_UNKOWN;
                            // note: stat is the 1st param, so we should set the correspondent bit
                            // in the bitset.
                            valueChangeBitSet.set(0);
                        }
                    }
                }

                // 2) LAC update and decide whether we need to send indicator to
                // the terminal
                if (!mSyncedData.mLac.equalsIgnoreCase(rawNetworkRegisterState[1])) {
                    AtCommandLogUtil.logd("ATCMD",
                            "mSyncedData.mLac != rawNetworkRegisterState[1] ");
                    AtCommandLogUtil.logd("ATCMD",
                            "mSyncedData.mLac = " + mSyncedData.mLac);
                    AtCommandLogUtil.logd("ATCMD",
                            "rawNetworkRegisterState[1] = " + rawNetworkRegisterState[1]);
                    if (rawNetworkRegisterState[1] == null) {
                        mSyncedData.mLac = "";
                    } else {
                        mSyncedData.mLac = rawNetworkRegisterState[1].toUpperCase();
                    }

                    // note: lac is the 2nd param, so we should set the correspondent bit
                    // in the bitset.
                    valueChangeBitSet.set(1);
                }

                // 3) cellular id update and decide whether we need to send indicator to
                // the terminal
                if (!mSyncedData.mCi.equalsIgnoreCase(rawNetworkRegisterState[2])) {
                    AtCommandLogUtil.logd("ATCMD",
                            "mSyncedData.mCi != rawNetworkRegisterState[2] ");
                    AtCommandLogUtil.logd("ATCMD",
                            "mSyncedData.mCi = " + mSyncedData.mCi);
                    AtCommandLogUtil.logd("ATCMD",
                            "rawNetworkRegisterState[2] = " + rawNetworkRegisterState[2]);
                    if (rawNetworkRegisterState[2] == null) {
                        mSyncedData.mCi = "";
                    } else {
                        mSyncedData.mCi = rawNetworkRegisterState[2].toUpperCase();
                    }

                    // note: ci is the 3rd param, so we should set the correspondent bit
                    // in the bitset.
                    valueChangeBitSet.set(2);
                }

                // 4) ACT update and decide whether we need to send indicator to
                // the terminal
                int tempAct = getAct();
                if (mSyncedData.mAct != tempAct) {
                    AtCommandLogUtil.logd("ATCMD",
                            "mSyncedData.mAct != tempAct ");
                    AtCommandLogUtil
                            .logd("ATCMD", "mSyncedData.mAct = " + mSyncedData.mAct);
                    AtCommandLogUtil.logd("ATCMD", "tempAct = " + tempAct);
                    mSyncedData.mAct = tempAct;

                    // note: act is the 4th param, so we should set the correspondent bit
                    // in the bitset.
                    valueChangeBitSet.set(3);
                }

                // 5) decide whether we need to send indicator to the terminal
                if (!valueChangeBitSet.isEmpty()) {
                    sendIndicator(valueChangeBitSet);
                }
            }
        }
    };

    /**
     * Starts with default SyncedData (n 0, stat "4", empty LAC and CI, act and rac -1) and
     * mRegisterStatus false. If modembase or either of its two telephony fields is null, it only
     * logs and registers no listener.
     */
    public AtCEREG(ModemBase currModem) {
        super(currModem);
        this.mSyncedData = new SyncedData();
        mRegisterStatus = false;

        // accepted values of <n>
        mArgRegularExpr = "[0-2]";

        if (modembase == null) {
            AtCommandLogUtil.loge("ATCMD", "modembase is null");
        } else if (modembase.telephonyManager == null) {
            AtCommandLogUtil.loge("ATCMD", "modembase.telephonyManager is null");
        } else if (modembase.telephony == null) {
            AtCommandLogUtil.loge("ATCMD", "modembase.telephony is null");
        } else {
            modembase.telephonyManager.listen(mPhoneStateListener,
                    PhoneStateListener.LISTEN_CELL_LOCATION
                            | PhoneStateListener.LISTEN_SERVICE_STATE);
            try {
                // Paired with disableLocationUpdates in cleanUp.
                modembase.telephony.enableLocationUpdates();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Register AT Commands
     */
    public void handlerDepsChanged() {

        // Registers only when both services are present and the handler is not yet registered. It
        // unregisters only when a service has gone away while registered. In every other
        // combination the call does nothing, so repeated calls are harmless.
        if (modembase.telephonyAtCmdService != null && modembase.networkService != null
                && !mRegisterStatus) {

            try {
                modembase.telephonyAtCmdService.registerCallback(0,
                        mAtCmdCallbackListener.callback);
                AtCommandLogUtil.logd("ATCMD",
                        " registerCallback for the telephonyAtCmdService service!");
            } catch (RemoteException e) {
                e.printStackTrace();
                AtCommandLogUtil.loge("ATCMD",
                        " RemoteException created in registerCallback for the telephonyAtCmdService service!");
                // mRegisterStatus stays false, so the next call to handlerDepsChanged retries the
                // whole registration.
                return;// if register fail, return
            }

            // note, MUST use this to get the latest state of the mobile station!
            mAtCmdCallbackListener.onNetworkStateChange();
            // register AT Parser
            modembase.getAtParser().register("+CEREG", this);
            AtCommandLogUtil.logd("ATCMD", "registered into the atcmd fw!");
            mRegisterStatus = true;
        } else {
            if ((modembase.telephonyAtCmdService == null || modembase.networkService == null)
                    && mRegisterStatus) {

                // The callback is unregistered only if the AT command service is still present.
                // The parser entry and the flag are cleared either way.
                if (modembase.telephonyAtCmdService != null) {
                    try {
                        modembase.telephonyAtCmdService
                                .unRegisterCallback(mAtCmdCallbackListener.callback);
                        AtCommandLogUtil.logd("ATCMD",
                                " unRegisterCallback for the telephonyAtCmdService service!");
                    } catch (RemoteException e) {
                        AtCommandLogUtil.loge("ATCMD",
                                " RemoteException created in unRegisterCallback for the telephonyAtCmdService service!");
                        e.printStackTrace();
                    }
                }

                // unregister AT Parser
                modembase.getAtParser().unregister("+CEREG");
                AtCommandLogUtil.logd("ATCMD", "unregistered from the atcmd fw!");
                mRegisterStatus = false;
            }
        }
    }

    /**
     * Get ACT value
     * 
     * @return act value.
     */
    private int getAct() {
        int act;
        // Maps the TelephonyManager network type to the <AcT> number reported by +CEREG. For
        // example, NETWORK_TYPE_HSPA gives 6 and NETWORK_TYPE_LTE gives 7. Any type not listed,
        // including an unknown one, gives -1, and -1 makes the read and URC output leave out <AcT>
        // and <rac>.
        int networkType = modembase.telephonyManager.getNetworkType();

        AtCommandLogUtil.logd("ATCMD",
                "getAct(): networkType = " + networkType);

        // map the network type to the <AcT> value
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
                act = 0;
                break;

            case TelephonyManager.NETWORK_TYPE_EDGE:
                act = 3;
                break;

            case TelephonyManager.NETWORK_TYPE_UMTS:
                act = 2;
                break;

            case TelephonyManager.NETWORK_TYPE_HSDPA:
                act = 4;
                break;

            case TelephonyManager.NETWORK_TYPE_HSUPA:
                act = 5;
                break;

            case TelephonyManager.NETWORK_TYPE_HSPA:
                act = 6;
                break;

            case TelephonyManager.NETWORK_TYPE_LTE:
                act = 7;
                break;

            default:
                act = -1;
                break;
        }

        AtCommandLogUtil.logd("ATCMD", "getAct(): act = " + act);

        return act;
    }

    /**
     * @note send the indicator according to the <n>, only when the current RAT is LTE
     */
    private void sendIndicator(BitSet valueChangeBitSet) {
        // Must be called with the SyncedData lock held, as both callers do, because it reads every
        // field without locking.
        AtCommandLogUtil.logd("ATCMD", "enter sendIndicator()");

        if (valueChangeBitSet == null) {
            AtCommandLogUtil.logd("ATCMD", "valueChangeBitSet is null!");
            return;
        }

        // 7 is the <AcT> value of LTE
        int tempAct = getAct();
        if (tempAct != 7) {
            return;
        }

        // When n is 0 or any other value, the default branch sends nothing.
        switch (mSyncedData.mN) {
            case NETWORK_UNSOLICITED_RESULT_CODE_ENABLE:
                AtCommandLogUtil.logd("ATCMD",
                        "mSyncedData.mStat = " + mSyncedData.mStat);
                // note: stat is the 1st param, so the bit is 0
                if (valueChangeBitSet.get(0)) {
                    modembase.sendURC("\r\n+CEREG: "
                            + mSyncedData.mStat
                            + "\r\n");
                }
                break;
            case NETWORK_LOCATION_UNSOLICITED_RESULT_CODE_ENABLE:
                AtCommandLogUtil.logd("ATCMD",
                        "mSyncedData.mStat = " + mSyncedData.mStat);
                AtCommandLogUtil.logd("ATCMD", "mSyncedData.mLac = "
                        + mSyncedData.mLac);
                AtCommandLogUtil.logd("ATCMD", "mSyncedData.mCi = "
                        + mSyncedData.mCi);
                AtCommandLogUtil.logd("ATCMD", "mSyncedData.mRac = "
                        + mSyncedData.mRac);

                // When registered (stat 1) or roaming (stat 5), the line grows with what is known.
                // stat, lac and ci are always included; act is added when it is not -1; rac is
                // added only when it is known and formats within 0 to 255. A line is sent only if
                // one of the included fields changed; for example, a rac-only change (bit 4) sends
                // nothing when rac is left out.
                if (mSyncedData.mStat.equals(STATE_REG)
                        || mSyncedData.mStat.equals(STATE_ROAMING)) {

                    StringBuffer ciBuffer = formatCiTo4Bytes(mSyncedData.mCi);

                    // With act at -1 the short form is used, e.g. "+CEREG: 1,1A2B,0000C0DE".
                    if (mSyncedData.mAct == -1) {
                        if (valueChangeBitSet.get(0) || valueChangeBitSet.get(1)
                                || valueChangeBitSet.get(2)) {

                            modembase.sendURC("\r\n+CEREG: "
                                    + mSyncedData.mStat + ","
                                    + mSyncedData.mLac + ","
                                    + ciBuffer
                                    + "\r\n");
                        }
                    } else if (mSyncedData.mRac == -1) {
                        if (valueChangeBitSet.get(0) || valueChangeBitSet.get(1)
                                || valueChangeBitSet.get(2) || valueChangeBitSet.get(3)) {

                            modembase.sendURC("\r\n+CEREG: "
                                    + mSyncedData.mStat + ","
                                    + mSyncedData.mLac + "," + ciBuffer + ","
                                    + mSyncedData.mAct + "\r\n");
                        }
                    } else {
                        StringBuffer strRac = formatRacTo1ByteHexaDecimal(mSyncedData.mRac);
                        // A RAC outside 0 to 255 formats to null, so the line falls back to the
                        // form without <rac>.
                        if (strRac == null) {
                            if (valueChangeBitSet.get(0) || valueChangeBitSet.get(1)
                                    || valueChangeBitSet.get(2) || valueChangeBitSet.get(3)) {

                                modembase.sendURC("\r\n+CEREG: "
                                        + mSyncedData.mStat + ","
                                        + mSyncedData.mLac + "," + ciBuffer + ","
                                        + mSyncedData.mAct + "\r\n");
                            }
                        } else {
                            if (valueChangeBitSet.get(0) || valueChangeBitSet.get(1)
                                    || valueChangeBitSet.get(2) || valueChangeBitSet.get(3)
                                    || valueChangeBitSet.get(4)) {

                                modembase.sendURC("\r\n+CEREG: "
                                        + mSyncedData.mStat + ","
                                        + mSyncedData.mLac + "," + ciBuffer + ","
                                        + mSyncedData.mAct + "," + strRac + "\r\n");
                            }
                        }
                    }
                } else if (mSyncedData.mStat.equals(STATE_NOT_REG) ||
                        mSyncedData.mStat.equals(STATE_SEARCH_TO_REG) ||
                        mSyncedData.mStat.equals(STATE_REG_DENIED) ||
                        mSyncedData.mStat.equals(STATE_UNKOWN)) {
                    // note: stat is the 1st param, so the bit is 0
                    if (valueChangeBitSet.get(0)) {
                        modembase.sendURC("\r\n+CEREG: "
                                + mSyncedData.mStat
                                + "\r\n");
                    }
                } else {
                    AtCommandLogUtil.logd("ATCMD", "mSyncedData.mStat = "
                            + mSyncedData.mStat + ", it is not a illegal value.");
                }
                break;
            default:
                break;
        }
    }

    /*
     * query the <n> value!
     */
    public AtCommandResult handleReadCommand() {
        // resp stays null if n holds a value outside 0 to 2. It is then turned into an empty
        // response further down.
        String resp = null;

        AtCommandLogUtil.logd("ATCMD", "enter handleReadCommand()");

        int n;
        String stat;
        String lac;
        String ci;
        int act;
        int rac;

        // Copies all fields under the lock so the response is built from one consistent snapshot,
        // even if a callback updates SyncedData meanwhile.
        synchronized (mSyncedData) {
            n = mSyncedData.mN;
            stat = mSyncedData.mStat;
            lac = mSyncedData.mLac;
            ci = mSyncedData.mCi;
            act = mSyncedData.mAct;
            rac = mSyncedData.mRac;
        }

        switch (n) {
            case NETWORK_UNSOLICITED_RESULT_CODE_DISABLE:
            case NETWORK_UNSOLICITED_RESULT_CODE_ENABLE:
                AtCommandLogUtil.logd("ATCMD", "n = " + n);
                AtCommandLogUtil.logd("ATCMD", "stat = " + stat);

                // For n of 0 or 1 the reply is "+CEREG: <n>,<stat>", for example "+CEREG: 0,4"
                // with the default values.
                resp = "+CEREG: " + n + "," + stat;
                break;

            case NETWORK_LOCATION_UNSOLICITED_RESULT_CODE_ENABLE:
                AtCommandLogUtil.logd("ATCMD", "n = " + n);
                AtCommandLogUtil.logd("ATCMD", "stat = " + stat);
                AtCommandLogUtil.logd("ATCMD", "lac = " + lac);
                AtCommandLogUtil.logd("ATCMD", "ci = " + ci);
                AtCommandLogUtil.logd("ATCMD", "act = " + act);
                AtCommandLogUtil.logd("ATCMD", "rac = " + rac);

                // For n = 2 the same shape rules apply as in sendIndicator, with n added in front,
                // e.g. "+CEREG: 2,5,1A2B,0000C0DE,7,0A" when act is 7 and rac is 10.
                if (stat.equals(STATE_REG) || stat.equals(STATE_ROAMING)) {
                    StringBuffer ciBuffer = formatCiTo4Bytes(ci);

                    if (act == -1) {
                        resp = "+CEREG: " + n + "," + stat + "," + lac
                                + "," + ciBuffer;
                    } else if (rac == -1) {
                        resp = "+CEREG: " + n + "," + stat + ","
                                + lac + "," + ciBuffer + "," + act;
                    } else {
                        StringBuffer strRac = formatRacTo1ByteHexaDecimal(rac);

                        if (strRac == null) {
                            resp = "+CEREG: " + n + "," + stat
                                    + "," + lac + "," + ciBuffer + ","
                                    + act;
                        } else {
                            resp = "+CEREG: " + n + "," + stat
                                    + "," + lac + "," + ciBuffer + ","
                                    + act + "," + strRac;
                        }
                    }
                } else {
                    // [stat] is neither 1 nor 5

                    resp = "+CEREG: " + n + "," + stat;
                }
                break;

            default:
                break;
        }

        AtCommandLogUtil.logd("ATCMD", "resp = " + resp);

        if (resp == null) {
            resp = "";
        }

        return new AtCommandResult(resp);
    }

    /*
     * set the <n> value!
     */
    public AtCommandResult handleSetCommand(Object[] args) {
        AtCommandResult result;

        // Any Integer is stored as the new <n>; this method does no range check of its own. A null
        // or non-Integer first argument gives ERROR and leaves <n> unchanged.
        if (args[0] != null && args[0] instanceof Integer) {
            AtCommandLogUtil.logd("ATCMD", "<n> is " + args[0]);
            synchronized (mSyncedData) {
                mSyncedData.mN = (Integer) args[0];
            }
            result = new AtCommandResult(AtCommandResult.OK);
        } else {
            result = new AtCommandResult(AtCommandResult.ERROR);
        }

        return result;
    }

    public AtCommandResult handleTestCommand() {
        return new AtCommandResult("+CEREG: (0-2)");
    }

    /**
     * Format Raw Cell ID(CI) string to 32 bits
     * 
     * @param ci raw cell id
     * @return formatted data(String)
     */
    private StringBuffer formatCiTo4Bytes(String ci) {
        // Left-pads the cell id with zeros to 8 hex digits. For example, "1A2B" (length 4) gets 4
        // zeros and becomes "00001A2B". Ids of 8 or more characters are returned unchanged, and
        // null input returns null.
        StringBuffer ciBuffer = null;

        AtCommandLogUtil.logd("ATCMD", "enter formatCiTo4Bytes()");

        if (ci == null) {
            AtCommandLogUtil.logd("ATCMD", "input a null String!");
        } else {
            ciBuffer = new StringBuffer(ci);
            AtCommandLogUtil.logd("ATCMD", "ci.length() = " + ci.length());
            if (ci.length() < 8) {
                // 8 hex digits are required for 32 bits
                for (int i = 0; i < 8 - ci.length(); i++) {
                    ciBuffer.insert(0, "0");
                }
            } else {
                AtCommandLogUtil.logd("ATCMD", "ci.length() = "
                        + ci.length() + " It is greater than 8 bytes!");
            }
        }

        return ciBuffer;
    }

    /**
     * Format Raw Routing Area Code(RAC) integer to 1-byte String
     * 
     * @param rac raw routing area code
     * @return formatted data(String)
     */
    private StringBuffer formatRacTo1ByteHexaDecimal(int rac) {
        // Returns null for a RAC outside 0 to 255. Otherwise it returns two upper-case hex digits,
        // e.g. 10 gives "A", which is padded to "0A", and 255 gives "FF".
        StringBuffer result = null;

        AtCommandLogUtil.logd("ATCMD", "enter formatRacTo1ByteString()");
        AtCommandLogUtil.logd("ATCMD", "rac = " + rac);

        if (rac > 255 || rac < 0) {
            AtCommandLogUtil.logd("ATCMD", "illegal value of rac!");
        } else {
            result = new StringBuffer(Integer.toHexString(rac).toUpperCase());
            int len = result.length();
            AtCommandLogUtil.logd("ATCMD", "len = " + len);
            if (len < 2) {
                // 2 hex digits are required for 1 byte
                for (int j = 0; j < len; j++) {
                    result.insert(0, "0");
                }
            } else if (len > 2) {
                AtCommandLogUtil.loge("ATCMD",
                        "sth wrong with the len of rac/result!");
            }
        }

        AtCommandLogUtil.logd("ATCMD", "result = " + result);
        return result;
    }

    @Override
    public void cleanUp() {
        // Tears down in the reverse order of setup: location updates and the phone state listener
        // first, then the base class, then the callback and parser registration, but only if
        // handlerDepsChanged had completed.
        AtCommandLogUtil.logd("ATCMD", "enter function cleanUp()");
        if (modembase != null && modembase.telephony != null) {
            try {
                modembase.telephony.disableLocationUpdates();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        if (modembase != null && modembase.telephonyManager != null) {
            modembase.telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        super.cleanUp();

        if (mRegisterStatus) {
            if (modembase != null && modembase.telephonyAtCmdService != null) {
                try {
                    modembase.telephonyAtCmdService
                            .unRegisterCallback(mAtCmdCallbackListener.callback);
                    AtCommandLogUtil.logd("ATCMD",
                            " unRegisterCallback for the telephonyAtCmdService service!");
                } catch (RemoteException e) {
                    AtCommandLogUtil.loge("ATCMD",
                            " RemoteException created in unRegisterCallback for the telephonyAtCmdService service!");
                    e.printStackTrace();
                }
            }

            // unregister AT Parser
            if (modembase != null && modembase.getAtParser() != null) {
                modembase.getAtParser().unregister("+CEREG");
            }
            AtCommandLogUtil.logd("ATCMD", "unregistered from the atcmd fw!");
            // Cleared so a later handlerDepsChanged can register again from scratch.
            mRegisterStatus = false;
        }
    }

    /**
     * Holds the <n>, <stat>, <lac>, <ci>, <AcT> and <rac> values
     */
    private class SyncedData {
        private int mN;
        private String mStat;
        private String mLac;
        private String mCi;
        private int mAct;
        private int mRac;

        /**
         * Starting values: n 0 (no URCs), stat "4", empty LAC and CI, and -1 for act and rac. The
         * -1 values make responses leave out <AcT> and <rac> until real values arrive.
         */
        private SyncedData() {
            mN = 0;
            mStat = STATE_UNKOWN;
            mLac = "";
            mCi = "";
            mAct = -1;
            mRac = -1;
        }
    }
}
