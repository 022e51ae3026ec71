package com.motorola.atcmd.Extension;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.ModemBase;

/*
+VTD command implementation implements the following AT commands:
AT+VTD? read command
      displays the tone duration(Ton) used when sending DTMF .
      The default duration value is 3.

AT+VTD=? test command
      This test command is used to query if the DTMF duration is supported, and return available range of values.
      Response
      +VTD: (0-600)

AT+VTD= <duration>      set command
      sets the tone duration(Ton) used when sending DTMF digits
      <duration> predefined range [0-600], value 3 is default value

See also
      AT+VTS,
 */
public class AtVTD extends AtCommandHandler {

    public AtVTD(ModemBase currModem) {
        super(currModem);

        modembase.getAtParser().register("+VTD", this);
        // No pattern is set, so the type and range checks in handleSetCommand are the only
        // validation.
        mArgRegularExpr = null;
    }

    /**
     * Set the tone duration used when sending DTMF digits.
     */
    @Override
    public AtCommandResult handleSetCommand(Object[] args) {
        if(args.length == 0) {
            AtCommandLogUtil.loge("ATCMD" , "no args input..");
            return new AtCommandResult(AtCommandResult.ERROR);
        }

        if (!(args[0] instanceof Integer)) {
            AtCommandLogUtil.loge("ATCMD" , "the input args is not Integer");
            return new AtCommandResult(AtCommandResult.ERROR);
        }

        int n = (Integer)args[0];
        AtCommandLogUtil.logd("ATCMD" , "set the DTMF duration to: " + String.valueOf(n));

        // Bounds are inclusive and match the (0-600) test reply, so 0 and 600 are both accepted.
        if (n < 0 || n > 600) {
            AtCommandLogUtil.loge("ATCMD","the input is overflow the specific.");
            return new AtCommandResult(AtCommandResult.ERROR);
        }

        // AtVTS reads KEY_VTD as its duration when +VTS has no second argument, and multiplies it
        // by 100 to get milliseconds, so 3 means 300 ms.
        modembase.setShareData(ModemBase.ShareDataKey.KEY_VTD, n);

        return new AtCommandResult(AtCommandResult.OK);
    }

    /**
     * Handle the read command, return the current DTMF tone duration.
     */
    @Override
    public AtCommandResult handleReadCommand() {
        String response = "+VTD: ";
        // 3 is the fallback when +VTD was never set, the same default AtVTS uses.
        int duration = (Integer)modembase.getShareData(ModemBase.ShareDataKey.KEY_VTD, 3);
        AtCommandLogUtil.logd("ATCMD","The duration is " + duration);
        response = response.concat(String.valueOf(duration));

        return new AtCommandResult(response);
    }

    /**
     * Handle the test command, return the available duration range.
     */
    @Override
    public AtCommandResult handleTestCommand() {

        return new AtCommandResult("+VTD: (0-600)");
    }
}
