/*
 * Handles the X command by keeping one integer level, default 0, within the range the argument
 * pattern allows. Every set and every reset publishes the level to shared data under KEY_X.
 */
package com.motorola.atcmd.Basic;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.ModemBase;

public class AtX extends AtCommandHandler {
    private int mX = 0;

    public AtX(ModemBase mb) {
        super(mb);
        // The argument pattern allows an empty string or a single digit from 0 to 4.
        mArgRegularExpr = "[0-4]?";
        modembase.getAtParser().register(Character.valueOf('X'),this);
        AtCommandLogUtil.logd("ATCMD", "Construct a new X handler");
        reset(false);
    }

    public AtCommandResult handleReadCommand() {
        return new AtCommandResult("X: " + mX);
    }

    public AtCommandResult handleBasicCommand(String argStr) {

        // A bare X is treated as X0; otherwise the digit is parsed as an Integer, so X3 stores 3.
        if (argStr.length() == 0) {
            mX = 0;

        } else {
            Integer intArg = new Integer(argStr);
            mX = intArg.intValue();
            AtCommandLogUtil.logd("ATCMD", "mX is"+mX);
        }
        // Publishing happens on both branches, so shared data always matches mX after a set.
        updateShareData();
        return new AtCommandResult(AtCommandResult.OK);
    }

    public void reset(boolean nvm_too) {
        mX = 0;
        updateShareData();
    }

    private void updateShareData() {
        modembase.setShareData(ModemBase.ShareDataKey.KEY_X, mX);
    }
}
