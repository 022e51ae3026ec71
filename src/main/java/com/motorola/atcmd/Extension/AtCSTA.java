package com.motorola.atcmd.Extension;

import android.telephony.PhoneNumberUtils;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.ModemBase;

/*
+CSTA command implementation implements the following AT commands:
AT+CSTA? read command   This read command will return the current type of address
AT+CSTA=? test command  This test command is used to query all available types supported
AT+CSTA=<type> set command
      <type> : 145
 */

public class AtCSTA extends AtCommandHandler
{
    /**
     * Starts at 145, the only type the test command lists; reset() and an empty set both restore
     * it.
     */
    private int mCsta = PhoneNumberUtils.TOA_International;

    public AtCSTA(ModemBase mb) {
        super(mb);

        // The optional group lets an empty argument through; handleSetCommand then falls back to
        // 145.
        mArgRegularExpr = "(145)?";
        modembase.getAtParser().register("+CSTA", this);
        AtCommandLogUtil.logd("ATCMD", "Construct a new CSTA handler");
    }

    @Override
    public AtCommandResult handleReadCommand() {
        return new AtCommandResult("+CSTA: " + mCsta);
    }

    @Override
    public AtCommandResult handleSetCommand(Object[] args) {
        if (args.length == 0)
        {
            mCsta = PhoneNumberUtils.TOA_International;
        }
        else
        {
            mCsta = (Integer)args[0];
        }
        return new AtCommandResult(AtCommandResult.OK);
    }

    @Override
    public AtCommandResult handleTestCommand() {
        return new AtCommandResult("+CSTA: (145)");
    }

    @Override
    public void reset(boolean nvm_too) {
        // nvm_too is not consulted; every reset returns to 145.
        mCsta = PhoneNumberUtils.TOA_International;
    }
}
