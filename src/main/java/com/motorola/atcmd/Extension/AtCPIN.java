/*
 * Handles the +CPIN AT command: it reports which password the SIM is waiting for, and it passes a
 * PIN or PUK to the SIM card service. handlerDepsChanged and cleanUp use mRegisterStatus to attach
 * and detach the +CPIN handler and the telephony callback as one unit. The read command maps the
 * SIM status string to a +CPIN response line. The set command strips quotes from the passwords and
 * picks a procedure code from the current SIM status. It calls supplyPIN and returns ASYNC, and
 * the callback's onComplete later sends the final OK or ERROR through
 * modembase.sendAtCommandResult.
 */
package com.motorola.atcmd.Extension;

import android.os.RemoteException;

import com.android.internal.telephony.IccCardConstants;
import com.motorola.android.telephony.AtCmdCallbackListener;
import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandHandlerExtApi;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.AtErrorCode;
import com.motorola.atcmd.base.ModemBase;

/**
 * The AtCommandHandler for AT command AT+CPIN.
 * The read command reports which password the SIM card requires (SIM PIN,
 * SIM PUK, PH-NET PIN) or READY; the set command supplies the PIN or PUK
 * (optionally with a new PIN) to the SIM card service.
 */

public class AtCPIN extends AtCommandHandler implements AtCommandHandlerExtApi {
    /**
     * True only after both the callback and the parser registration have succeeded, and reset on
     * teardown, so repeated dependency changes neither register twice nor unregister something
     * that was never registered.
     */
    private boolean mRegisterStatus = false;

    public AtCPIN(ModemBase currModem) {
        super(currModem);
        // Accepts one or two comma-separated arguments, each either up to 16 non-comma characters
        // or a quoted string; e.g. 1234 or "1234","5678" both match.
        mArgRegularExpr = "(([^,]{1,16})|(\".*\"))(,(([^,]{1,16})|(\".*\")))?";
    }

    /**
     * Registers once both services are present and nothing is registered yet, and tears down once
     * either service is gone while registered; every other combination does nothing. If
     * registerCallback throws, the method returns before registering +CPIN and mRegisterStatus
     * stays false, so the next dependency change tries again.
     */
    @Override
    public void handlerDepsChanged() {
        AtCommandLogUtil.logd("ATCMD", "enter handlerDepsChanged()");
        if (modembase.telephonyAtCmdService != null && modembase.simCardService != null
                && !mRegisterStatus) {
            try {
                // The callback is registered before +CPIN is exposed because the set command's
                // final result only ever arrives through this callback; without it an ASYNC set
                // would never complete.
                modembase.telephonyAtCmdService.registerCallback(
                        0,
                        mAtCmdCallbackListener.callback);
                AtCommandLogUtil.logd("ATCMD",
                        " registerCallback for the telephonyAtCmdService service!");
            } catch (RemoteException e) {
                e.printStackTrace();
                AtCommandLogUtil.loge("ATCMD",
                        " RemoteException created in registerCallback for the"
                                + " telephonyAtCmdService service!");
                return;
            }

            modembase.getAtParser().register("+CPIN", this);
            AtCommandLogUtil.logd("ATCMD", "registered into the atcmd fw!");
            mRegisterStatus = true;
        } else if ((modembase.telephonyAtCmdService == null || modembase.simCardService == null)
                && mRegisterStatus) {
            // Only a still-present telephony service can have its callback removed; the parser
            // entry is removed and the flag cleared even when unRegisterCallback throws.
            if (modembase.telephonyAtCmdService != null) {
                try {
                    modembase.telephonyAtCmdService.unRegisterCallback(mAtCmdCallbackListener.callback);
                    AtCommandLogUtil
                            .logd("ATCMD",
                                    " unRegisterCallback for the telephonyAtCmdService service!");
                } catch (RemoteException e) {
                    AtCommandLogUtil.loge("ATCMD",
                            " RemoteException created in unRegisterCallback for the"
                                    + " telephonyAtCmdService service!");
                    e.printStackTrace();
                }

            }
            modembase.getAtParser().unregister("+CPIN");
            AtCommandLogUtil.logd("ATCMD", "unregistered from the atcmd fw!");
            mRegisterStatus = false;
        }
    }

    /**
     * args[0] is the current PIN or PUK and args[1], if present, the new PIN; absent or null
     * arguments stay as empty strings, so a one-argument set passes "" as the new password.
     */
    @Override
    public AtCommandResult handleSetCommand(Object[] args) {
        AtCommandResult result;
        String simStatus = null;
        String oldPassword = "";
        String newPassword = "";
        AtCommandLogUtil.logd("ATCMD", "enter handleSetCommand()");
        AtCommandLogUtil.logd("ATCMD", "args.length =" + args.length);

        if (args.length == 0) {
            return new AtCommandResult(AtCommandResult.ERROR);
        }

        if (args.length >= 1) {
            if (args[0] != null) {
                oldPassword = args[0].toString();
                // The pattern needs a quote at both ends and at least two characters, so the
                // substring is always in range; e.g. "1234" with quotes becomes 1234, while
                // unquoted 1234 is used as is.
                if (oldPassword.matches("\".*\"")) {
                    oldPassword = args[0].toString().substring(1, args[0].toString().length() - 1);
                }
            }
        }

        if (args.length == 2) {
            if (args[1] != null) {
                newPassword = args[1].toString();
                if (newPassword.matches("\".*\"")) {
                    newPassword = args[1].toString().substring(1,
                            args[1].toString().length() - 1);
                }
            }
        }

        // The status is read fresh on every set so that the procedure chosen in processCpinSet
        // matches what the SIM is waiting for right now.
        try {
            AtCommandLogUtil.logd("ATCMD",
                    "calling interface: modembase.simCardService.getSimStatus()");
            simStatus = modembase.simCardService.getSimStatus();
        } catch (RemoteException e) {
            e.printStackTrace();
            return new AtCommandResult(AtCommandResult.ERROR);
        }

        if (simStatus == null) {
            AtCommandLogUtil.logd("ATCMD", "simStatus is null!");
            result = new AtCommandResult(AtCommandResult.ERROR);
        } else {
            AtCommandLogUtil.logd("ATCMD", "simStatus = " + simStatus);
            // The result may be ASYNC, in which case the caller waits for onComplete to send the
            // final code.
            result = processCpinSet(simStatus, oldPassword, newPassword);
        }
        return result;

    }

    /**
     * Queries the SIM status and turns it into one of the +CPIN response lines. An ABSENT SIM
     * gives the CME not-inserted error, UNKNOWN gives CMS_UNKNOWN, and a RemoteException, a null
     * status or any other state gives a plain ERROR.
     */
    @Override
    public AtCommandResult handleReadCommand() {
        // Every path below replaces this initial OK, either with a response line or with an error.
        AtCommandResult result = new AtCommandResult(AtCommandResult.OK);
        String simStatus = null;
        // The password name is appended to this prefix; e.g. PIN_REQUIRED yields the line "+CPIN:
        // SIM PIN".
        String resultStr = "+CPIN: ";
        AtCommandLogUtil.logd("ATCMD", "enter handleReadCommand()");
        try {
            AtCommandLogUtil.logd("ATCMD",
                    "calling interface: modembase.simCardService.getSimStatus()");
            simStatus = modembase.simCardService.getSimStatus();
        } catch (RemoteException e) {
            e.printStackTrace();
            result = new AtCommandResult(AtCommandResult.ERROR);
            return result;
        }

        if (simStatus == null) {
            AtCommandLogUtil.logd("ATCMD", "simStatus is null!");
            result = new AtCommandResult(AtCommandResult.ERROR);
        } else {
            AtCommandLogUtil.logd("ATCMD", "simStatus = " + simStatus);

            // The state string must equal the text IccCardConstants.State.toString() gives; any other
            // spelling falls through to result 4.
            if (simStatus.equals(IccCardConstants.State.PIN_REQUIRED.toString())) {
                resultStr += "SIM PIN";
                result = new AtCommandResult(resultStr);
            } else if (simStatus.equals(IccCardConstants.State.PUK_REQUIRED.toString())) {
                resultStr += "SIM PUK";
                result = new AtCommandResult(resultStr);
            } else if (simStatus.equals(IccCardConstants.State.READY.toString())) {
                resultStr += "READY";
                result = new AtCommandResult(resultStr);
            } else if (simStatus.equals(IccCardConstants.State.ABSENT.toString())) {
                result = new AtCommandResult(AtErrorCode.CME_SIM_NOT_INSERTED);
            } else if (simStatus.equals(IccCardConstants.State.NETWORK_LOCKED.toString())) {
                resultStr += "PH-NET PIN";
                result = new AtCommandResult(resultStr);
            } else if (simStatus.equals(IccCardConstants.State.UNKNOWN.toString())) {
                result = new AtCommandResult(AtErrorCode.CMS_UNKNOWN);
            } else {
                result = new AtCommandResult(AtCommandResult.ERROR);
            }
        }
        return result;

    }

    @Override
    public AtCommandResult handleTestCommand() {
        return new AtCommandResult(AtCommandResult.OK);
    }

    /**
     * Supply the PIN,PUK etc to the Radio Service.
     *
     * @param oldPassword The old password supplied to the Radio Service,
     *            as pin, puk etc.
     * @param sStatus The status of the Sim card.
     * @param newPassword The New password supplied to the Radio Service. e.g:
     *            AT+CPIN="PIN","NEWPIN"
     */
    private AtCommandResult processCpinSet(String sStatus, String oldPassword, String newPassword) {
        AtCommandResult result = new AtCommandResult(AtCommandResult.ASYNC); // CPIN returns ASYNC;
                                                           // the final result is
                                                           // sent from onComplete()
        int procedure = -1;
        // Set to -1 so that, if supplyPIN is never reached, the value cannot be mistaken for the 0
        // that supplyPIN returns on acceptance.
        int supplyPinResult = -1;

        AtCommandLogUtil.logd("ATCMD", "enter processCpinSet()");

        // PIN_REQUIRED selects procedure 7000 and PUK_REQUIRED selects 9000, the same values
        // onComplete matches as ttType to deliver the final result.
        if (sStatus.equals(IccCardConstants.State.PIN_REQUIRED.toString())) {
            procedure = 7000;
        } else if (sStatus.equals(IccCardConstants.State.PUK_REQUIRED.toString())) {
            procedure = 9000;
        } else if (sStatus.equals(IccCardConstants.State.READY.toString())) {
            AtCommandLogUtil.logd("ATCMD", "there is no requirement of any PIN!");
            return new AtCommandResult(AtCommandResult.OK);
        } else {
            AtCommandLogUtil
                    .logd("ATCMD",
                            "process CPIN Failed! the CPIN status is only support: PIN_REQUIRED,"
                                    + " PUK_REQUIRED, READY!");
            result = new AtCommandResult(AtCommandResult.ERROR);
            return result;
        }

        try {
            // Passwords are masked in the log; only the procedure code is printed.
            AtCommandLogUtil.logd("ATCMD", "calling: modembase.simCardService.supplyPIN("
                    + procedure + ",***,***)");
            supplyPinResult = modembase.simCardService.supplyPIN(procedure,
                    oldPassword, newPassword);
        } catch (RemoteException e) {
            e.printStackTrace();
            result = new AtCommandResult(AtCommandResult.ERROR);
            return result;
        }

        AtCommandLogUtil.logd("ATCMD", "supplyPinResult = " + supplyPinResult);

        // A non-zero return means supplyPIN did not accept the request, so ERROR is returned at
        // once. On 0 the ASYNC result stands and onComplete sends the final result.
        if (supplyPinResult != 0) {
            result = new AtCommandResult(AtCommandResult.ERROR);
        }

        return result;
    };

    /**
     * Runs the base cleanup first, then performs the same teardown as handlerDepsChanged, but only
     * if registration had succeeded.
     */
    @Override
    public void cleanUp() {
        AtCommandLogUtil.logd("ATCMD", "enter function cleanUp()");
        super.cleanUp();
        if (mRegisterStatus) {
            if (modembase.telephonyAtCmdService != null) {
                try {
                    modembase.telephonyAtCmdService.unRegisterCallback(mAtCmdCallbackListener.callback);
                    AtCommandLogUtil
                            .logd("ATCMD",
                                    " unRegisterCallback for the telephonyAtCmdService service!");
                } catch (RemoteException e) {
                    AtCommandLogUtil.loge("ATCMD",
                            " RemoteException created in unRegisterCallback for the"
                                    + " telephonyAtCmdService service!");
                    e.printStackTrace();
                }

            }
            modembase.getAtParser().unregister("+CPIN");
            AtCommandLogUtil.logd("ATCMD", "unregistered from the atcmd fw!");
            mRegisterStatus = false;
        }
    }

    /**
     * Turns a completed SIM operation into the final result of a pending ASYNC set. Only
     * ttOperation 400 is acted on; for ttType 7000, 9000, 8000 and 10000, a negative actionResult
     * sends ERROR and any other value sends OK. Any other type or operation is only logged and
     * sends nothing.
     */
    private AtCmdCallbackListener mAtCmdCallbackListener = new AtCmdCallbackListener() {
        public void onComplete(int ttType, int ttOperation, int actionResult) {
            AtCommandLogUtil.logd("ATCMD", "enter onComplete()!");

            // simpin result
            if (ttType == 7000) {
                if (ttOperation == 400) {
                    AtCommandLogUtil.logd("ATCMD",
                            "what = AtCmdConstants.TT_SIMPIN1");
                    AtCommandLogUtil.logd("ATCMD",
                            "operation = AtCmdConstants.OP_SUPPLY");
                    AtCommandLogUtil.logd("ATCMD", "result = " + actionResult);
                    // E.g. an actionResult of -1 sends ERROR, and 0 or any positive value sends
                    // OK.
                    if (actionResult < 0) {
                        modembase.sendAtCommandResult(new AtCommandResult(
                                AtCommandResult.ERROR));
                    } else {
                        modembase.sendAtCommandResult(new AtCommandResult(AtCommandResult.OK));
                    }
                }
            }
            // simpuk1 result
            if (ttType == 9000) {
                if (ttOperation == 400) {
                    AtCommandLogUtil.logd("ATCMD",
                            "what = AtCmdConstants.TT_SIMPUK1");
                    AtCommandLogUtil.logd("ATCMD",
                            "operation = AtCmdConstants.OP_SUPPLY");
                    AtCommandLogUtil.logd("ATCMD", "result = " + actionResult);

                    if (actionResult < 0) {
                        modembase.sendAtCommandResult(new AtCommandResult(
                                AtCommandResult.ERROR));
                    } else {
                        modembase.sendAtCommandResult(new AtCommandResult(AtCommandResult.OK));
                    }
                }
            }
            // simpin2 result
            if (ttType == 8000) {
                if (ttOperation == 400) {
                    AtCommandLogUtil.logd("ATCMD",
                            "what = AtCmdConstants.TT_SIMPIN2");
                    AtCommandLogUtil.logd("ATCMD",
                            "operation = AtCmdConstants.OP_SUPPLY");
                    AtCommandLogUtil.logd("ATCMD", "result = " + actionResult);

                    if (actionResult < 0) {
                        modembase.sendAtCommandResult(new AtCommandResult(
                                AtCommandResult.ERROR));
                    } else {
                        modembase.sendAtCommandResult(new AtCommandResult(AtCommandResult.OK));
                    }
                }
            }
            // simpuk2 result
            if (ttType == 10000) {
                if (ttOperation == 400) {
                    AtCommandLogUtil.logd("ATCMD",
                            "what = AtCmdConstants.TT_SIMPUK2");
                    AtCommandLogUtil.logd("ATCMD",
                            "operation = AtCmdConstants.OP_SUPPLY");
                    AtCommandLogUtil.logd("ATCMD", "result = " + actionResult);

                    if (actionResult < 0) {
                        modembase.sendAtCommandResult(new AtCommandResult(
                                AtCommandResult.ERROR));
                    } else {
                        modembase.sendAtCommandResult(new AtCommandResult(AtCommandResult.OK));
                    }
                }
            }
        }
    };
}
