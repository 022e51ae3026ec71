/*
 * Serves the +CLCK facility lock command. A set request becomes an asynchronous lock, unlock or
 * query call on the supplementary service, and the answer is sent later from a service callback.
 * handlerDepsChanged registers the callback and the +CLCK parser entry once both the AT-command
 * service and the supplementary service exist, and undoes both when either goes away; cleanUp
 * undoes them too. handleSetCommand validates the arguments and returns ASYNC, after which the
 * listener's onComplete sends the final OK, ERROR or status line through modembase.
 * mRegisterStatus keeps both registration paths from running twice.
 */
package com.motorola.atcmd.Extension;

import android.os.RemoteException;

import com.motorola.android.telephony.AtCmdCallbackListener;
import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandHandlerExtApi;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.ModemBase;

public class AtCLCK extends AtCommandHandler implements AtCommandHandlerExtApi {
    /**
     * True only while both the callback and the +CLCK parser entry are registered; it guards
     * against double registration and decides whether either unregister path does anything.
     */
    private boolean mRegisterStatus = false;

    public AtCLCK(ModemBase currModem) {
        super(currModem);
        // Argument pattern: a facility code from the listed set, bare or in double quotes, a comma
        // and one mode character, then optionally a password of 1 to 16 non-comma characters or
        // any quoted string, optionally followed by ,1 as the class; for example SC,1,"1234",1 or
        // "AO",2.
        mArgRegularExpr = "(SC|\"SC\"|AO|\"AO\"|OI|\"OI\"|OX|\"OX\"|AI|\"AI\"|IR|\"IR\"|AB|\"AB\"|AG|\"AG\"|AC|\"AC\"|FD|\"FD\")" +
                          ",[0|1|2]" +
                          "((,(([^,]{1,16})|(\".*\")))(,[1])?)?";
    }

    public void handlerDepsChanged() {
        if(modembase.telephonyAtCmdService != null && modembase.supplementaryService != null) {
            if(mRegisterStatus == false) {
                try {
                    // The callback is registered before the parser entry; if it throws, the method
                    // returns with mRegisterStatus still false, so +CLCK is not exposed without
                    // its result path and the next dependency change tries again.
                    modembase.telephonyAtCmdService.registerCallback(0, mAtCmdCallbackListener.callback);
                    AtCommandLogUtil.logd("ATCMD", " registerCallback for the telephonyAtCmdService service!");
                } catch (RemoteException e) {
                    e.printStackTrace();
                    AtCommandLogUtil.loge("ATCMD", " RemoteException created in registerCallback for the telephonyAtCmdService service!");

                    return;
                }

                modembase.getAtParser().register("+CLCK", this);
                AtCommandLogUtil.logd("ATCMD", "registered into the atcmd fw!");

                mRegisterStatus = true;
            }
        }
        else {
            // Reached when either service is gone; the callback is unregistered only if the
            // AT-command service still exists, but the parser entry and the flag are cleared in
            // both cases.
            if(mRegisterStatus == true) {
                if(modembase.telephonyAtCmdService != null) {
                    try {
                        modembase.telephonyAtCmdService.unRegisterCallback(mAtCmdCallbackListener.callback);
                        AtCommandLogUtil.logd("ATCMD", " unRegisterCallback for the telephonyAtCmdService service!");
                    } catch (RemoteException e) {
                        AtCommandLogUtil.loge("ATCMD", " RemoteException created in unRegisterCallback for the telephonyAtCmdService service!");
                        e.printStackTrace();
                    }
                }

                modembase.getAtParser().unregister("+CLCK");
                AtCommandLogUtil.logd("ATCMD", "unregistered from the atcmd fw!");

                mRegisterStatus = false;
            }
        }
    }

    /**
     * Checks that fac is a String and mode an Integer, reads an optional password and class,
     * starts the matching supplementary-service request and returns ASYNC. The real outcome
     * reaches the host later through onComplete. A validation failure or RemoteException returns
     * ERROR at once, and no callback reply follows.
     */
    public AtCommandResult handleSetCommand(Object[] args) {

        AtCommandResult result = null;
        int classx = 1;
        String fac = "";
        String passwd = "";
        int mode;

        if(args.length < 2) {
            AtCommandLogUtil.loge("ATCMD", "args length is less than 2!");

            result = new AtCommandResult(AtCommandResult.ERROR);
            return result;
        }

        if(args[0] == null || args[1] == null || !(args[0] instanceof String) ||
                !(args[1] instanceof Integer)) {

            AtCommandLogUtil.loge("ATCMD", "args[0] is not String type or args[1] is not Integer type!");

            result = new AtCommandResult(AtCommandResult.ERROR);
            return result;
        }

        fac = (String) args[0];
        // Quotes are stripped only when the quoted text has no whitespace, so "SC" becomes SC.
        if(fac.matches("\"(\\S)*\"")) {
            fac = ((String) args[0]).substring(1, ((String) args[0]).length()-1);
        }

        mode = (Integer) args[1];
        AtCommandLogUtil.logd("ATCMD", "fac = " + fac + "; mode = " + mode);

        // Facilities AB, AG and AC accept only mode 0; for example AB with mode 1 or 2 is rejected
        // here before any service call.
        if( (mode != 0) && (fac.equals("AB") || fac.equals("AG") ||fac.equals("AC")) ) {
            AtCommandLogUtil.loge("ATCMD", "if fac = \"AB\" or \"AG\" or \"AC\", the mode must be equal to 0!");

            result = new AtCommandResult(AtCommandResult.ERROR);
            return result;
        }

        if(args.length >= 3 && (args[2] != null) ) {
            passwd = args[2].toString();
            // Surrounding quotes are removed, so "1234" is passed on as 1234; an unquoted value is
            // used as is, and a missing one leaves the empty string.
            if(args[2].toString().matches("\".*\"")) {
                passwd = args[2].toString().substring(1, args[2].toString().length()-1);
            }
            AtCommandLogUtil.logd("ATCMD", "passwd = ******");
        }

        if(args.length ==4)
        {
            // A fourth argument must be an Integer class; anything else, including null, gives
            // ERROR.
            if(args[3] instanceof Integer) {
                classx = (Integer) args[3];
            }
            else{
                AtCommandLogUtil.loge("ATCMD", "args[3] is not the Integer type!");
                result = new AtCommandResult(AtCommandResult.ERROR);
                return result;
            }

            AtCommandLogUtil.logd("ATCMD", "classx = " + classx);
        }

        // Only class 1 is served; any other class returns ERROR without contacting the service.
        if(classx == 1) {
            switch(mode)
            {
            // Mode 0 unlocks and mode 1 locks; both are answered later by the set branch of
            // onComplete.
            case 0:
                classx = 1;

                try {
                    AtCommandLogUtil.logd("ATCMD", "modembase.supplementaryService.setFacilityLock(" + fac + ", false, ******, " + classx + ")");
                    modembase.supplementaryService.setFacilityLock(fac, false, passwd, classx);
                } catch (RemoteException e) {
                    e.printStackTrace();

                    return new AtCommandResult(AtCommandResult.ERROR);
                }
                break;
            case 1:
                classx = 1;

                try {
                    AtCommandLogUtil.logd("ATCMD", "modembase.supplementaryService.setFacilityLock(" + fac + ", true, ******, " + classx + ")");
                    modembase.supplementaryService.setFacilityLock(fac, true, passwd, classx);
                } catch (RemoteException e) {
                    e.printStackTrace();

                    return new AtCommandResult(AtCommandResult.ERROR);
                }
                break;
            // Mode 2 queries the lock; the reply comes from the query branch of onComplete.
            case 2:
                classx = 1;

                try {
                    AtCommandLogUtil.logd("ATCMD", "modembase.supplementaryService.queryFacilityLock(" + fac + ",******, " + classx + ")");
                    modembase.supplementaryService.queryFacilityLock(fac, passwd, classx);
                } catch (RemoteException e) {
                    e.printStackTrace();

                    return new AtCommandResult(AtCommandResult.ERROR);
                }
                break;
            default:
                break;
            }
        }
        else {
            AtCommandLogUtil.loge("ATCMD", "Currently we only support voice type!");

            result = new AtCommandResult(AtCommandResult.ERROR);
            return result;
        }

        result = new AtCommandResult(AtCommandResult.ASYNC);
        return result;
    }

    public AtCommandResult handleTestCommand() {
        String response = "+CLCK: (\"SC\",\"AO\",\"OI\",\"OX\",\"AI\",\"IR\",\"AB\",\"AG\",\"AC\",\"FD\") ";

        return new AtCommandResult(response);
    }

    @Override
    public void cleanUp() {
        AtCommandLogUtil.logd("ATCMD", "enter function cleanUp()");

        // Runs the base cleanup first, then repeats the unregister branch of handlerDepsChanged,
        // so a later dependency change can register again from a clean state.
        super.cleanUp();
        if(mRegisterStatus == true) {
            if(modembase.telephonyAtCmdService != null) {
                try {
                    modembase.telephonyAtCmdService.unRegisterCallback(mAtCmdCallbackListener.callback);
                    AtCommandLogUtil.logd("ATCMD", " unRegisterCallback for the telephonyAtCmdService service!");
                } catch (RemoteException e) {
                    AtCommandLogUtil.loge("ATCMD", " RemoteException created in unRegisterCallback for the telephonyAtCmdService service!");
                    e.printStackTrace();
                }
            }

            modembase.getAtParser().unregister("+CLCK");
            AtCommandLogUtil.logd("ATCMD", "unregistered from the atcmd fw!");

            mRegisterStatus = false;
        }
    }

    /**
     * Receives completions for every transaction on the registered callback; only facility lock
     * set and query completions produce a reply.
     */
    private AtCmdCallbackListener mAtCmdCallbackListener = new AtCmdCallbackListener() {
        public void onComplete(int what, int operation, int result) {
            AtCommandLogUtil.logd("ATCMD", "enter onComplete()!");

            // 5000: facility lock transaction, 100: set operation
            if((what == 5000) && (operation == 100)) {
                AtCommandLogUtil.logd("ATCMD", "what = AtCmdConstants.TT_FACILITYLOCK");
                AtCommandLogUtil.logd("ATCMD", "operation = AtCmdConstants.OP_SET");
                AtCommandLogUtil.logd("ATCMD", "result = " + result);

                // A negative result is a failure; zero or positive completes the pending set with
                // OK.
                if(result < 0) {
                    modembase.sendAtCommandResult(new AtCommandResult(AtCommandResult.ERROR));
                }
                else {
                    modembase.sendAtCommandResult(new AtCommandResult(AtCommandResult.OK));
                }
            }

            // 5000: facility lock transaction, 200: query operation
            if((what == 5000) && (operation == 200)) {
                AtCommandLogUtil.logd("ATCMD", "what = AtCmdConstants.TT_FACILITYLOCK");
                AtCommandLogUtil.logd("ATCMD", "operation = AtCmdConstants.OP_QUERY");
                AtCommandLogUtil.logd("ATCMD", "result = " + result);

                if(result < 0) {
                    AtCommandLogUtil.loge("ATCMD", "query request failed!");

                    modembase.sendAtCommandResult(new AtCommandResult(AtCommandResult.ERROR));
                }
                else {

                    // Only the lowest bit of the result becomes the status, and the class field is
                    // always reported as 1. For example, result 3 gives +CLCK: 1,1 and result 2
                    // gives +CLCK: 0,1.
                    int status =  result & 0x01;
                    AtCommandLogUtil.logd("ATCMD", "result = " + result);
                    AtCommandLogUtil.logd("ATCMD", "status = " + status);

                    String resp = "+CLCK: " + status + ",1";
                    modembase.sendAtCommandResult(new AtCommandResult(resp));
                }
            }
        }
    };

}
