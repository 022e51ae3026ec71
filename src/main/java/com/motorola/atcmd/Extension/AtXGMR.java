package com.motorola.atcmd.Extension;

import android.os.SystemProperties;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.ModemBase;

/*
 * Request revision command implementation implements the following AT commands:
+CGMR Request revision
This action command returns revision information as below:
      revision
      OK
 */
public class AtXGMR extends AtCommandHandler {

    /**
     * The +CGMR revision is the Android release version string, read once at construction.
     */
    private String revision = SystemProperties.get("ro.build.version.release");

    public AtXGMR(ModemBase mb) {
        super(mb);
        modembase.getAtParser().register("+CGMR", this);
    }

    @Override
    public AtCommandResult handleActionCommand() {
        log("handleActionCommand");
        // The string is sent unchanged as the whole reply.
        return new AtCommandResult(revision);
    }

    private static void log(String msg) {
        AtCommandLogUtil.logd("ATCMD", msg);
    }
}
