package com.motorola.atcmd.Extension;

import android.os.SystemProperties;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.ModemBase;

/*
 * Request manufacturer id command implementation implements the following AT commands:
+CGMI Request manufacturer id
This action command returns manufacturer ID as below:
      manufacturer id
      OK
 */
public class AtXGMI extends AtCommandHandler {

    /**
     * Read once when the handler is created, so later property changes do not reach the reply.
     */
    private String manufacturer = SystemProperties.get("ro.product.manufacturer");

    public AtXGMI(ModemBase mb) {
        super(mb);
        log("manufacturer id = " + manufacturer);
        // Registered as +CGMI; the reply is the property value alone.
        modembase.getAtParser().register("+CGMI", this);
    }

    @Override
    public AtCommandResult handleActionCommand() {
        log("handleActionCommand");
        return new AtCommandResult(manufacturer);
    }

    private static void log(String msg) {
        AtCommandLogUtil.logd("ATCMD", msg);
    }
}
