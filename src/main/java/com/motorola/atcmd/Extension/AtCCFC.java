/*
 * Handles the +CCFC call-forwarding command by turning its arguments into calls on the
 * supplementary service and answering asynchronously. handlerDepsChanged registers the command and
 * the callback listener only once telephonyAtCmdService exists, and withdraws them when it
 * disappears. handleSetCommand resets and parses the arguments, issues a query or a set, marks the
 * request active and returns ASYNC. The final response arrives later from mCallListener through
 * sendAtCommandResult. The isActive flag links these paths, so a request still pending when the
 * service goes away is answered with a phone-failure error.
 */
package com.motorola.atcmd.Extension;

import android.os.RemoteException;
import android.telephony.PhoneNumberUtils;

import com.motorola.android.telephony.AtCmdCallbackListener;
import com.motorola.android.telephony.CallForwardInfo;
import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandHandlerExtApi;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.AtErrorCode;
import com.motorola.atcmd.base.ModemBase;

import java.util.List;

public class AtCCFC extends AtCommandHandler implements
        AtCommandHandlerExtApi {

    private int mReason;

    private int mMode;

    private String mNumber;

    private int mType;

    private int mTime;

    private int mStatus;

    /**
     * Every set request carries this service class, and the <classx> argument from the command is
     * not applied.
     */
    private static int sCCFC_CLASS = 1;

    // plus dependency flag
    private boolean depReady = false;

    private boolean isActive = false;

    private AtCmdCallbackListener mCallListener = new AtCmdCallbackListener() {

        // Handles completion of a set request, and only the 4000/100 service and request pair
        // sends a response: OK for error 0, ERROR otherwise. Other pairs send nothing but still
        // clear isActive.
        public void onComplete(int serviceType, int requestType, int error) {
            isActive = false;
            AtCommandLogUtil.logd("ATCMD", "onComplete processing!");
            if ((serviceType == 4000)
                    && (requestType == 100)) {
                if (0 == error) {
                    modembase.sendAtCommandResult(new AtCommandResult(
                            AtCommandResult.OK));
                } else {
                    modembase.sendAtCommandResult(new AtCommandResult(
                            AtCommandResult.ERROR));
                }
            }

        }

        // Answers a query with one +CCFC line per returned entry, joined by CRLF with no trailing
        // separator, and an empty list gives ERROR.
        public void onCallForwardResult(List<CallForwardInfo> ccfc) {
            isActive = false;
            AtCommandLogUtil.logd("ATCMD",
                    "onCallForwardResult processing. ccfc.size=!"
                            + ccfc.size());

            StringBuilder finalResult;
            CallForwardInfo ccfcQuery;

            if (ccfc.isEmpty()) {
                modembase.sendAtCommandResult(new AtCommandResult(
                        AtCommandResult.ERROR));
            } else {
                ccfcQuery = new CallForwardInfo();
                finalResult = new StringBuilder();
                for (int i = 0; i < ccfc.size(); i++) {
                    ccfcQuery = ccfc.get(i);
                    AtCommandLogUtil.logd("ATCMD", "The ccfc info is: "
                            + ccfcQuery.toString());

                    // The subaddr and satype fields are always empty, so a line looks like +CCFC:
                    // 1,1,"123",129,,,20.
                    String tempResult = "+CCFC: " + ccfcQuery.status + ","
                            + ccfcQuery.serviceClass + ",\""
                            + ccfcQuery.number + "\"," + ccfcQuery.toa + ","
                            + "" + "," + "" + "," + ccfcQuery.timeSeconds;

                    finalResult.append(tempResult);

                    if ((i + 1) < ccfc.size()) {
                        finalResult.append("\r\n");
                    }
                }
                modembase.sendAtCommandResult(new AtCommandResult(finalResult
                        .toString()));
            }
        }
    };

    public AtCCFC(ModemBase mb) {
        super(mb);
        // Accepts reason 0-5 and mode 0-4, then optionally a quoted number starting with a digit
        // or +. After that it optionally takes type 129 or 145, class 1, two empty fields and a
        // time of 1 to 30. Each optional part requires the one before it.
        mArgRegularExpr = "[0-5]\\,[0-4](\\,\"[0-9+][0-9]*\""
                + "(\\,(129|145)(\\,1(\\,\\,\\,([1-9]|[1-2][0-9]|30))?)?)?)?";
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

        // Acts only on a change: it registers when the service appears while depReady is false,
        // and tears down when it disappears while depReady is true. Repeated calls in the same
        // state do nothing. depReady is set even if registerCallback throws.
        if (false == depReady && null != modembase.telephonyAtCmdService) {
            modembase.getAtParser().register("+CCFC", this);
            try {
                modembase.telephonyAtCmdService.registerCallback(0,
                        mCallListener.callback);

            } catch (RemoteException e) {
                e.printStackTrace();
                AtCommandLogUtil.logd("ATCMD", "registerCallback failed!");
            }
            depReady = true;

        } else if (true == depReady && null == modembase.telephonyAtCmdService) {

            modembase.getAtParser().unregister("+CCFC");

            // Without this a pending ASYNC request would never get a final result, since its
            // callback can no longer arrive.
            if (true == isActive) {
                modembase.sendAtCommandResult(new AtCommandResult(
                        AtErrorCode.CME_PHONE_FAILURE));
            }
            isActive = false;
            depReady = false;
        }
        return;
    }

    /**
     * Runs before each parse so that values from an earlier command do not carry over into a
     * shorter one.
     */
    private void initParas() {
        mReason = 0;
        mMode = 0;
        mNumber = "";
        mType = PhoneNumberUtils.TOA_Unknown;
        mTime = 30;
        mStatus = 0;
    }

    // AT+CCFC=<reason>,<mode>,<number>,<type>,<classx>,<subaddr>,<satype>,
    // <time>
    private int parseArgs(Object[] objs) {
        int index;
        int ret = 0;

        // Visits one case per supplied argument, with case n reading objs[n-1], so absent trailing
        // arguments keep the initParas defaults.
        for (index = 1; objs.length >= index; index++) {
            switch (index) {
            case 1:// <reason>
                mReason = (Integer) objs[0];
                break;

            case 2:// <mode>
                mMode = (Integer) objs[1];
                break;

            case 3:// <number>
                // Drops the first and last character, the quotes, so "+123" becomes +123 and the
                // type becomes TOA_International (145).
                mNumber = ((String) objs[2]).substring(1, ((String) objs[2])
                        .length() - 1);
                mType = PhoneNumberUtils.TOA_Unknown;
                if (mNumber.contains("+")) {
                    mType = PhoneNumberUtils.TOA_International;
                }
                break;

            case 4:// <type>
                // Only 129 (TOA_Unknown) and 145 (TOA_International) pass, and mType keeps the
                // value derived from the number in case 3.
                if ((PhoneNumberUtils.TOA_Unknown != ((Integer) objs[3])) && (PhoneNumberUtils.TOA_International != ((Integer) objs[3]))) {
                    return -1;
                }
                break;

            case 5:// <classx> not support now
                break;
            case 6:// <subaddr> not support now
                break;
            case 7:// <satype> not support now
                break;
            case 8:// <time>
                mTime = (Integer) objs[7];
                break;
            default:// more than eight arguments
                AtCommandLogUtil.loge("ATCMD", "Invalid parameters");
                return -1;
            }// End of switch
        }// End of for

        AtCommandLogUtil.logd("ATCMD", "Parse args:");
        AtCommandLogUtil.logd("ATCMD", "Reason:" + mReason);
        AtCommandLogUtil.logd("ATCMD", "Mode:" + mMode);
        AtCommandLogUtil.logd("ATCMD", "number:" + mNumber);
        AtCommandLogUtil.logd("ATCMD", "type:" + mType);
        AtCommandLogUtil.logd("ATCMD", "time:" + mTime);

        return ret;
    }

    public AtCommandResult handleSetCommand(Object[] args) {
        AtCommandLogUtil.logd("ATCMD", "Enter handleSetCommand");

        // Init all parameters
        initParas();

        int err = parseArgs(args);

        if (0 != err) {
            // Parse Args error
            AtCommandLogUtil.logd("ATCMD", "Parse Args error!!!");
            return new AtCommandResult(AtCommandResult.ERROR);
        } else {
            // Invoke Service to Send to network to request registering or
            // erase call forwarding.
            if (2 == mMode) {
                // query call forwarding status from network.
                try {
                    modembase.supplementaryService.queryCallForward(mReason);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    AtCommandLogUtil.logd("ATCMD", "queryCallForward failed!");
                    return new AtCommandResult(AtCommandResult.ERROR);
                }
            } else {
                // set call forwarding status to the network
                final CallForwardInfo ccfcSet = new CallForwardInfo();
                ccfcSet.number = mNumber;
                ccfcSet.toa = mType;
                ccfcSet.reason = mReason;
                ccfcSet.serviceClass = sCCFC_CLASS;
                ccfcSet.timeSeconds = mTime;
                try {
                    modembase.supplementaryService.setCallForward(mMode,
                            ccfcSet);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    AtCommandLogUtil.logd("ATCMD", "setCallForward failed!");
                    return new AtCommandResult(AtCommandResult.ERROR);
                }
            }
            // Set only after the service call succeeds, so a RemoteException returns ERROR at once
            // and leaves no pending request.
            isActive = true;
            return new AtCommandResult(AtCommandResult.ASYNC);
        }
    }

    public AtCommandResult handleTestCommand() {
        return new AtCommandResult("+CCFC: (0-5)");
    }

}
