/*
 * Serves +CLIR by forwarding set and read requests to the supplementary service's line
 * identification calls and replying once the registered callback reports completion.
 * handlerDepsChanged registers the command and callback once call states, the supplementary
 * service and the AT-command service all exist. isActive marks a request waiting for its callback,
 * so losing dependencies can fail it with CME_PHONE_FAILURE. onComplete turns set results into OK
 * or ERROR and unpacks query results into the n and m fields of the +CLIR line.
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

public class AtCLIR extends AtCommandHandler implements AtCommandHandlerExtApi {
    /**
     * Last n value, either requested by a set or decoded from a query result.
     */
    private int mN = 0;//0,1,2
    private int mM = 0;//0,1
    private boolean depReady = false;
    private boolean isActive = false;

    public AtCLIR(ModemBase currentModemBase) {
        super(currentModemBase);
        mArgRegularExpr = "0|1|2";
    }

    @Override
    public void cleanUp() {
        if(true == depReady)
        {
            try {
                // Any exception is caught and logged here, so the base cleanup below still runs.
                modembase.telephonyAtCmdService.unRegisterCallback(mCallListener.callback);
            } catch (Exception e) {
                AtCommandLogUtil.loge("ATCMD", "UnregisterCallback failed!");
            }
        }
        super.cleanUp();
    }

    /**
     * Readiness needs callStates, supplementaryService and telephonyAtCmdService (for the
     * callback); it is lost only with callStates or supplementaryService.
     */
    public void handlerDepsChanged() {
        // If any dependee is ready now, register this AT command to AT parser
        if( !depReady &&
          (modembase.callStates != null) && (modembase.supplementaryService != null) &&
          (modembase.telephonyAtCmdService != null)) {
            // All resources required by CLIR is ready. Register it to AT parser
            modembase.getAtParser().register("+CLIR", this);
            try {
               modembase.telephonyAtCmdService.registerCallback(0, mCallListener.callback);
            } catch (RemoteException e) {
                e.printStackTrace();
                AtCommandLogUtil.logd("ATCMD", "registerCallback failed!");
            }
            depReady = true;
        }else if(depReady && ((modembase.callStates == null) || (modembase.supplementaryService == null))){
            // This AT command is active now, but dependencies are not ready due to some reasons..
            // Unregister
            modembase.getAtParser().unregister("+CLIR");

            // Reset status controlled by CLIR
            if(true == isActive)
            {
                // A request still waiting for its callback is answered with a failure before the
                // state is reset.
                modembase.sendAtCommandResult(new AtCommandResult(AtErrorCode.CME_PHONE_FAILURE));
            }
            isActive = false;
            depReady = false;
        }
    }

    public AtCommandResult handleSetCommand(Object[] args) {

        AtCommandLogUtil.logd("ATCMD", "Enter handleSetCommand");
        // The chosen n is sent to the service; OK or ERROR arrives later through onComplete, and
        // isActive is set only when the call did not throw.
        mN = (Integer)(args[0]);
        try {
            modembase.supplementaryService.setLineIdentification(1000, mN);
        } catch (RemoteException e) {
            e.printStackTrace();
            AtCommandLogUtil.logd("ATCMD", "setLineIdentification failed!");
            return new AtCommandResult(AtCommandResult.ERROR);
        }
        isActive = true;
        return new AtCommandResult(AtCommandResult.ASYNC);
    }

    public AtCommandResult handleTestCommand() {
        return new AtCommandResult("+CLIR: (0-2)");
    }

    public AtCommandResult handleReadCommand() {

        try {
            modembase.supplementaryService.queryLineIdentification(1000);
        } catch (RemoteException e) {
            e.printStackTrace();
            AtCommandLogUtil.loge("ATCMD", "queryLineIdentification failed!" + e);
            return new AtCommandResult(AtCommandResult.ERROR);
        }
        isActive = true;
        return new AtCommandResult(AtCommandResult.ASYNC);
    }

    private AtCmdCallbackListener mCallListener = new AtCmdCallbackListener() {
        public void onComplete(int what, int operation, int result) {
            // Any completion on this callback clears isActive, whatever transaction it reports.
            isActive = false;
            // 1000: line identification transaction, 100: set, 200: query
            if((what == 1000) && (operation == 100))
            {
                // For a set, only zero counts as success; any other result, positive ones
                // included, gives ERROR.
                if(result == 0)
                {
                    modembase.sendAtCommandResult(new AtCommandResult(AtCommandResult.OK));
                }else{
                    modembase.sendAtCommandResult(new AtCommandResult(AtCommandResult.ERROR));
                }

            }else if((what == 1000) && (operation == 200)){
                if(result >= 0)//query successfully
                {
                    // The query result carries n in its upper 16 bits and m in its lower 16; for
                    // example 0x00010002 gives n = 1, m = 2 and the line +CLIR: 1,2.
                    mM = 0xFFFF & result;
                    mN = 0xFFFF & (result >> 16);
                    modembase.sendAtCommandResult(new AtCommandResult("+CLIR: "+mN+","+mM));
                }else{
                    modembase.sendAtCommandResult(new AtCommandResult(AtCommandResult.ERROR));
                }
            }
        }
    };
}
