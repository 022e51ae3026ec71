/*
 * Implements ATH against the voice-call service. handlerDepsChanged registers 'H' with the parser
 * only while both callStates and telephonyVoiceCall are present. While either is missing the
 * parser has no 'H' handler, so ATH answers ERROR. handleBasicCommand checks +CVHU in share data,
 * then hangs up the call that getActiveOwnCall returns.
 */
package com.motorola.atcmd.Basic;

import android.os.RemoteException;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandHandlerExtApi;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.AtErrorCode;
import com.motorola.atcmd.base.CallStates;
import com.motorola.atcmd.base.ModemBase;

/**
 * Handles the "H" hook command: ATH or ATH0 hangs up the call this modem dialled or answered.
 * With +CVHU=1 ATH is ignored and answers OK.
 */
public class AtH extends AtCommandHandler implements AtCommandHandlerExtApi {
    /**
     * True while 'H' is registered with the parser.
     */
    private boolean mDepReady = false;

    public AtH(ModemBase mb) {
        super(mb);
        mArgRegularExpr = "0?";
    }

    public void handlerDepsChanged() {
        if (!mDepReady && modembase.callStates != null && modembase.telephonyVoiceCall != null) {
            modembase.getAtParser().register(Character.valueOf('H'), this);
            mDepReady = true;
        } else if (mDepReady && (modembase.callStates == null
                || modembase.telephonyVoiceCall == null)) {
            modembase.getAtParser().unregister(Character.valueOf('H'));
            mDepReady = false;
        }
    }

    public AtCommandResult handleBasicCommand(String arg) {
        // KEY_CVHU defaults to 2 when nothing has been stored, so ATH hangs up unless +CVHU=1 was
        // set.
        Integer cvhu = (Integer) modembase.getShareData(ModemBase.ShareDataKey.KEY_CVHU, 2);
        if (cvhu == 1) {
            AtCommandLogUtil.logd("ATCMD", "ATH ignored, +CVHU is 1");
            return new AtCommandResult(AtCommandResult.OK);
        }

        // With no call to hang up, ATH still answers OK.
        CallStates.CallState call = modembase.callStates.getActiveOwnCall(modembase);
        if (call != null) {
            try {
                // hangup takes the call's idx; a nonzero return counts as failure.
                if (modembase.telephonyVoiceCall.hangup(call.idx) != 0) {
                    AtCommandLogUtil.loge("ATCMD", "VoiceCall.hangup return fail");
                    return modembase.storeErrorCode(new AtCommandResult(
                            AtErrorCode.CME_PHONE_FAILURE));
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                return modembase.storeErrorCode(new AtCommandResult(
                        AtErrorCode.CME_PHONE_FAILURE));
            }
        }
        return modembase.storeErrorCode(new AtCommandResult(AtCommandResult.OK));
    }
}
