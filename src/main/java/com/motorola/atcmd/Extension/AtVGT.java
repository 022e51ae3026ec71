package com.motorola.atcmd.Extension;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.ModemBase;

/*
+VGT command implementation implements the following AT commands:
AT+VGT? read command
      This read command can not support in our platform, our read return error for this read command

AT+VGT=? test command
      This test command is used to query if transmit audio gain setting is supported, and return available range of values.
Response
      +VGT: (0,125-132)

AT+VGT= <gain>   set command
      This set command checks the transmitting audio gain, 0 or 125-132.
      The gain setting is not done yet, so this set command returns ERROR.
      Note : Test command reply format should be (range,range)
See also
       AT+VGR, +VTD, +VTS
 */
public class AtVGT extends AtCommandHandler {

    public AtVGT(ModemBase currModem) {
        super(currModem);
        modembase.getAtParser().register("+VGT", this);
        // No pattern is set, so handleSetCommand does its own type and range checks.
        mArgRegularExpr = null;
    }

    /**
     * Check the transmitting gain. The gain setting is not supported yet,
     * so ERROR is returned.
     */
    @Override
    public AtCommandResult handleSetCommand(Object[] args) {
        if(args.length == 0) {
            AtCommandLogUtil.loge("ATCMD" , "no args input..");
            return new AtCommandResult(AtCommandResult.ERROR);
        }

        // The type test keeps the Integer cast below from failing on a non-integer argument.
        if (!(args[0] instanceof Integer)) {
            AtCommandLogUtil.loge("ATCMD" , "the input args is not Integer");
            return new AtCommandResult(AtCommandResult.ERROR);
        }

        int n = (Integer)args[0];
        AtCommandLogUtil.logd("ATCMD" , "Transmitt gain is: " + String.valueOf(n));

        // Same acceptance rule as +VGR: only 0 and 125 to 132 pass; 124 and 133 fail, 128 and 130
        // pass.
        if((n != 0 && n!= 128)&&(n < 125 || n >= 128)&&(n <= 128 || n > 132))
        {
            AtCommandLogUtil.loge("ATCMD","the input is overflow the specific.");
            return new AtCommandResult(AtCommandResult.ERROR);
        }

        // A value that passes the check still returns 4, as the class description states; nothing
        // is stored.
        return new AtCommandResult(AtCommandResult.ERROR);
    }

    /**
     * Handle the read command, return error, cause this commmand is not support
     * by our data value.
     */
    @Override
    public AtCommandResult handleReadCommand() {
        return new AtCommandResult(AtCommandResult.ERROR);
    }

    /**
     * Handle the test command, return available transmit gain.
     */
    @Override
    public AtCommandResult handleTestCommand() {
        return new AtCommandResult("+VGT: (0,125-132)");
    }
}
