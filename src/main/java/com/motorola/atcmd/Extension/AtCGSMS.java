/*
 * Implements +CGSMS by passing the SMS transport mode to and from smsExtService. The command is
 * registered only while that service is available: handlerDepsChanged adds or removes it as the
 * service appears or goes away. Set writes the mode, read reports it, and test offers only mode 1.
 * Failures from the service are reported as CMS_UNKNOWN.
 */
package com.motorola.atcmd.Extension;

import android.os.RemoteException;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandHandlerExtApi;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.AtErrorCode;
import com.motorola.atcmd.base.ModemBase;

/**
 * AtCGSMS class represents the at+cgsms command.
 */
public class AtCGSMS extends AtCommandHandler implements AtCommandHandlerExtApi {
    /**
     * True while +CGSMS is registered, so that repeated dependency changes neither register nor
     * unregister twice.
     */
    private boolean mReady = false;

    /**
     * AtCGSMS's constructor.
     * @param currModem modem the AtCommands are associated to.
     */
    public AtCGSMS(ModemBase currModem) {
        super(currModem);
        mArgRegularExpr = "1";
    }

    public void handlerDepsChanged() {
        if (!mReady && modembase.smsExtService != null) {
            modembase.getAtParser().register("+CGSMS", this);
            mReady = true;
        } else if (mReady && modembase.smsExtService == null) {
            modembase.getAtParser().unregister("+CGSMS");
            mReady = false;
        }
    }

    /**
     * {@inheritDoc}
     */
    public AtCommandResult handleSetCommand(Object[] args) {
        AtCommandResult result;
        // The argument is parsed from its string form, and the argument pattern limits it to 1.
        int SmsTransportMode = Integer.parseInt(args[0].toString());
        try {
            int rsp = modembase.smsExtService.setTransportMode(SmsTransportMode);

            // The service returns 0 for success. Any other value, like a RemoteException, becomes
            // CMS_UNKNOWN.
            if(rsp != 0){
                result = new AtCommandResult(AtErrorCode.CMS_UNKNOWN);
            }else{
                result = new AtCommandResult(AtCommandResult.OK);
            }
        } catch (RemoteException e) {
            AtCommandLogUtil.loge("ATCMD", e.toString());
            result = new AtCommandResult(AtErrorCode.CMS_UNKNOWN);
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    public AtCommandResult handleReadCommand() {
        AtCommandResult result;
        try {
            int SmsTransportMode = modembase.smsExtService.getTransportMode();
            // The mode is added as a "+CGSMS: <mode>" response line on an OK result, rather than
            // being the result text itself.
            result = new AtCommandResult(AtCommandResult.OK);
            result.addResponse("+CGSMS: " + SmsTransportMode);
        } catch (RemoteException e) {
            AtCommandLogUtil.loge("ATCMD", e.toString());
            result = new AtCommandResult(AtErrorCode.CMS_UNKNOWN);
       }
       return result;
    }

    /**
     * {@inheritDoc}
     */
    public AtCommandResult handleTestCommand() {
        AtCommandResult result = new AtCommandResult(AtCommandResult.OK);
        result.addResponse("+CGSMS: (1)");
        return result;
    }

}
