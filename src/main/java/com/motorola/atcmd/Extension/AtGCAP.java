package com.motorola.atcmd.Extension;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.ModemBase;

/*
+GCAP command implementation implements the following AT commands:
AT+GCAP Request complete capabilities list
This action command returns complete capabilities list as below:
+GCAP: +CIS707-A (CDMA) or +GCAP: +CGSM
      OK
 */

public class AtGCAP extends AtCommandHandler {

    public AtGCAP(ModemBase mb) {
        super(mb);
        modembase.getAtParser().register("+GCAP", this);
        AtCommandLogUtil.logd("ATCMD", "Construct a new GCAP handler");
    }

    @Override
    public AtCommandResult handleActionCommand() {

        // Checked on every call, so the reply follows the modem type at the time of the request
        // rather than at construction.
        if (modembase.IsCDMA())
        {
            return new AtCommandResult("+GCAP: +CIS707-A");
        }
        else
        {
            return new AtCommandResult("+GCAP: +CGSM");
        }
    }
}
