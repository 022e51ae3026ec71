/*
 * Answers +CEER with the last error stored in shared data under KEY_CEER, which the constructor
 * and reset both clear.
 */
package com.motorola.atcmd.Extension;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.AtErrorCode;
import com.motorola.atcmd.base.ModemBase;
import com.motorola.atcmd.base.ModemBase.ShareDataKey;

public class AtCEER extends AtCommandHandler {

    public AtCEER(ModemBase mb) {
        super(mb);
        modembase.getAtParser().register("+CEER", this);
        modembase.setShareData(ShareDataKey.KEY_CEER, null);
        AtCommandLogUtil.logd("ATCMD", "Init CEER!");
    }

    public AtCommandResult handleActionCommand() {
        AtCommandLogUtil.logd("ATCMD", "Handle Action command");
        // The OK result carries the report as an extra line: +CEER: OK when no error is stored, or
        // the error's string form.
        AtCommandResult result = new AtCommandResult(AtCommandResult.OK);

        AtErrorCode errCode = (AtErrorCode) modembase.
                getShareData(ShareDataKey.KEY_CEER, null);
        if (errCode == null) {
            AtCommandLogUtil.logd("ATCMD", "Handle +CEER Action command: errCode == null");
            result.addResponse("+CEER: OK");
        } else {
            AtCommandLogUtil.logd("ATCMD", "Handle +CEER Action command: number err = " + errCode.getNumericError());
            AtCommandLogUtil.logd("ATCMD", "Handle +CEER Action command: string err = " + errCode.getStringError());
            result.addResponse("+CEER: " + errCode.getStringError());
        }
        return result;
    }

    public void reset(boolean nvm_too) {
        // Clears the stored error whatever nvm_too is, so the next +CEER answers +CEER: OK.
        modembase.setShareData(ShareDataKey.KEY_CEER, null);
    }
}
