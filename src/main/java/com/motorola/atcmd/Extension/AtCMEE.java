/*
 * Holds the +CMEE value and copies it into ModemBase shared data under KEY_CMEE whenever it is set
 * or reset, so error reporting elsewhere can read it. The constructor registers for "+CMEE" and
 * calls reset, which publishes 0. A set with no argument also falls back to 0.
 */
package com.motorola.atcmd.Extension;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.ModemBase;

/**
 * <p>Following command are handled here:
 * <UL>
 * <LI>+CMEE={[<n>]}</LI>
 * <LI>+CMEE?</LI>
 * <LI>+CMEE=?</LI>
 * </UL>
 */
public class AtCMEE extends AtCommandHandler{
    private int mCmee;

    public AtCMEE(ModemBase mb) {
        super(mb);
        mCmee = 0;
        mArgRegularExpr = "[012]?"; //supports empty

        modembase.getAtParser().register("+CMEE", this);
        AtCommandLogUtil.logd("ATCMD",
                "Construct a new CMEE handler");
        reset(false);
    }
    public AtCommandResult handleReadCommand() {
        AtCommandLogUtil.logd("ATCMD", "CMEE: " + mCmee);
        return new AtCommandResult("+CMEE: " + mCmee);
    }

    /**
     * The argument pattern admits only 0, 1, 2 or nothing, so the empty case maps to 0 and any
     * other value is cast from the single argument.
     */
    public AtCommandResult handleSetCommand(Object[] args) {
        if (args.length == 0)
            mCmee = 0;
        else {
            mCmee = (Integer) args[0];
        }
         updateShareData();
         return new AtCommandResult(AtCommandResult.OK);
     }
    public AtCommandResult handleTestCommand() {
        return new AtCommandResult("+CMEE: (0-2)");
    }
    public void reset(boolean nvm_too) {
        mCmee = 0;
        updateShareData();
    }

    private void updateShareData() {
        modembase.setShareData(ModemBase.ShareDataKey.KEY_CMEE, mCmee);
    }
}
