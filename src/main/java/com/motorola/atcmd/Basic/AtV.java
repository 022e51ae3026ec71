/*
 * Handles the V command by keeping a verbose flag that is on by default. Every set and every reset
 * publishes the flag to shared data under KEY_VERBOSE.
 */
package com.motorola.atcmd.Basic;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.ModemBase;

public class AtV extends AtCommandHandler {
    private boolean mVerbose = true;

    public AtV(ModemBase mb) {
        super(mb);
        // The argument pattern allows an empty string, 0 or 1.
        mArgRegularExpr = "[01]?";
        modembase.getAtParser().register(Character.valueOf('V'),this);
        AtCommandLogUtil.logd("ATCMD", "Construct a new V handler");
        reset(false);
    }

    public AtCommandResult handleReadCommand() {
        return new AtCommandResult("V: " + (mVerbose ? "1" : "0"));
    }

    public AtCommandResult handleBasicCommand(String argStr) {
        // A bare V turns verbose off, the same as V0; otherwise the flag turns on only when the
        // first character is 1.
        if (argStr.length() == 0) {
            mVerbose = false;

        } else {
            mVerbose = (argStr.charAt(0) == '1' ? true : false);
        }
        AtCommandLogUtil.logd("ATCMD", "Q function is:" + (mVerbose ? "Enabled" : "Disabled"));
        updateShareData();
        return new AtCommandResult(AtCommandResult.OK);
    }

    public void reset(boolean nvm_too) {
        mVerbose = true;
        // Publishing on reset keeps shared data in step with the restored default of true.
        updateShareData();
    }

    private void updateShareData() {
        modembase.setShareData(ModemBase.ShareDataKey.KEY_VERBOSE, mVerbose);
    }
}
