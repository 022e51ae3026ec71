/*
 * Keeps the echo setting of ATE and copies it into the modem's share data under KEY_ECHO whenever
 * it changes, so KEY_ECHO and mEcho always agree.
 */
package com.motorola.atcmd.Basic;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.ModemBase;

/**
 * ATE: command echo. E and E0 turn it off, E1 on; the modem reads KEY_ECHO.
 */
public class AtE extends AtCommandHandler {
    private boolean mEcho = true;

    public AtE(ModemBase mb) {
        super(mb);
        mArgRegularExpr = "[01]?";
        modembase.getAtParser().register(Character.valueOf('E'), this);
        // Storing the default here gives KEY_ECHO a value before any ATE arrives.
        reset(false);
    }

    public AtCommandResult handleReadCommand() {
        return new AtCommandResult("E: " + (mEcho ? "1" : "0"));
    }

    public AtCommandResult handleBasicCommand(String argStr) {
        // The pattern allows "", "0" or "1". Only "1" turns echo on, so a bare ATE means off.
        mEcho = argStr.equals("1");
        modembase.setShareData(ModemBase.ShareDataKey.KEY_ECHO, mEcho);
        return new AtCommandResult(AtCommandResult.OK);
    }

    public void reset(boolean nvm_too) {
        mEcho = true;
        modembase.setShareData(ModemBase.ShareDataKey.KEY_ECHO, mEcho);
    }
}
