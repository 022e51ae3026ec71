/*
 * Implements +CGSN, which answers with the telephony manager's device ID. The handler registers
 * with the parser in its constructor and unregisters in cleanUp. The test command replies with a
 * plain OK.
 */
package com.motorola.atcmd.Extension;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.ModemBase;

/**
 * CGSN Command Handler
 */
public class AtCGSN extends AtCommandHandler {

    /**
     * AtCGSN's constructor.
     * @param currModem modem the AtCommands are associated to.
     */
    public AtCGSN(ModemBase currModem) {
        super(currModem);
        modembase.getAtParser().register("+CGSN", this);
    }

    @Override
    public AtCommandResult handleActionCommand() {
        // A null device ID is logged and answered with ERROR. Otherwise the ID itself becomes the
        // response and is also written to the debug log.
        String resp = modembase.telephonyManager.getDeviceId();
        AtCommandResult result;
        if (resp == null) {
            AtCommandLogUtil.loge("ATCMD", "Get Device Id fail");
            result = new AtCommandResult(AtCommandResult.ERROR);
        } else {
            AtCommandLogUtil.logd("ATCMD", "Device Id is :" + resp);
            result = new AtCommandResult(resp);
        }
        return result;
    }
    public AtCommandResult handleTestCommand() {
        return new AtCommandResult(AtCommandResult.OK);
    }
    @Override
    public void cleanUp() {
        AtCommandLogUtil.logd("ATCMD", "enter function cleanUp()");
        // The base cleanup runs first, then +CGSN is removed from the parser.
        super.cleanUp();
        modembase.getAtParser().unregister("+CGSN");
        AtCommandLogUtil.logd("ATCMD", "unregistered from the atcmd fw!");
    }
}
