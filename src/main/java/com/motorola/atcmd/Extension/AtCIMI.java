/*
 * Answers AT+CIMI with the subscriber identity read from the telephony manager, or ERROR when none
 * is available.
 */
package com.motorola.atcmd.Extension;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.ModemBase;

public class AtCIMI extends AtCommandHandler {

    public AtCIMI(ModemBase currModem) {
        super(currModem);
        // Registration happens at construction, so the parser routes +CIMI here as soon as this
        // handler exists.
        modembase.getAtParser().register("+CIMI", this);
    }

    /**
     * AT+CIMI action command handler
     *
     * @return AtCommandResult with a string of IMSI
     */
    public AtCommandResult handleActionCommand() {
        AtCommandResult result;
        String imsi = modembase.telephonyManager.getSubscriberId();
        // A null subscriber id is logged and answered with a plain ERROR rather than an empty
        // string.
        if (imsi == null) {
            AtCommandLogUtil.loge("ATCMD", "got null from getSubscriberId()!!");
            result = new AtCommandResult(AtCommandResult.ERROR);
        } else {
            result = new AtCommandResult(imsi);
        }

        return result;
    }
}
