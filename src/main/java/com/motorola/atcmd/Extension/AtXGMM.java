package com.motorola.atcmd.Extension;

import android.os.SystemProperties;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.ModemBase;

/*
 * Request model id command implementation implements the following AT commands:
+CGMM Request model id
This action command returns model id as below:
      model id
      OK
 */
public class AtXGMM extends AtCommandHandler {

    /**
     * Read once at construction, so the +CGMM reply keeps the value from that moment.
     */
    private String model = SystemProperties.get("ro.product.model");
    public AtXGMM(ModemBase mb) {
        super(mb);
        modembase.getAtParser().register("+CGMM", this);
    }

    @Override
    public AtCommandResult handleActionCommand() {
        log("handleActionCommand");
        // The model string is sent unchanged as the whole reply.
        return new AtCommandResult(model);
    }

    private static void log(String msg) {
        AtCommandLogUtil.logd("ATCMD", msg);
    }
}
