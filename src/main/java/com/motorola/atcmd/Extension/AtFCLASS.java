package com.motorola.atcmd.Extension;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.ModemBase;

/*
+FCLASS Fax Class command implementation implements the following AT commands:
+FCLASS? read command
    This read command will return the current service class
 +FCLASS: 0
 +FCLASS=? test command
This test command is used to query all available service classes supported
 0
 +FCLASS=<val> set command
      <val> : 0
      We return OK for the setting AT command, ignore what in setting.
 */
public class AtFCLASS extends AtCommandHandler
{
    public AtFCLASS(ModemBase mb) {
        super(mb);

        // Only class 0 passes the argument check, so the read and test replies can stay fixed at
        // 0.
        mArgRegularExpr = "0";
        modembase.getAtParser().register("+FCLASS", this);
        AtCommandLogUtil.logd("ATCMD", "Construct a new FCLASS handler");
    }

    @Override
    public AtCommandResult handleReadCommand() {
        return new AtCommandResult("+FCLASS: 0");
    }

    @Override
    public AtCommandResult handleSetCommand(Object[] args) {
        // Nothing is stored, since the argument can only be 0; OK is returned without touching
        // state.
        return new AtCommandResult(AtCommandResult.OK);
    }

    @Override
    public AtCommandResult handleTestCommand() {
        return new AtCommandResult("+FCLASS: (0)");
    }
}
