package com.motorola.atcmd.Extension;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.ModemBase;

/*
AT+CVHU Voice Hang up control command.
The value (0-2, default 2) is kept in the modem share data.
 */
public class AtCVHU extends AtCommandHandler
{
    public AtCVHU(ModemBase currModem) {
        super(currModem);

        modembase.getAtParser().register("+CVHU", this);
        mArgRegularExpr = "[0-2]";
        // Writes the default 2 into share data at construction, replacing any value already held
        // under KEY_CVHU.
        reset(false);
    }

    /**
     * The 2 passed to getShareData is the fallback used when no value is stored.
     */
    @Override
    public AtCommandResult handleReadCommand() {
        // First, get the value of CVHU in share data
        Integer value = (Integer) modembase.getShareData(ModemBase.ShareDataKey.KEY_CVHU, 2);

        return new AtCommandResult("+CVHU: " + value);
    }

    @Override
    public AtCommandResult handleSetCommand(Object[] args) {
        int cvhu;

        if (args.length >= 1)
        {
            cvhu = (Integer)args[0];
        }
        else
        {
            // An empty set stores 0, not the default 2 that reset() and the read fallback use.
            cvhu = 0;
        }

        modembase.setShareData(ModemBase.ShareDataKey.KEY_CVHU, cvhu);

        //TBD: Here should notify the modem to enable/disable the cvhu

        // Return the result
        return new AtCommandResult(AtCommandResult.OK);
    }

    @Override
    public AtCommandResult handleTestCommand() {
        return new AtCommandResult("+CVHU: (0-2)");
    }

    public void reset(boolean nvm_too) {
        // nvm_too is ignored; the default 2 is written either way.
        modembase.setShareData(ModemBase.ShareDataKey.KEY_CVHU, 2);
    }
}
