/*
 * Answers +CGCLASS with a fixed class B: the read and test replies are constant strings, and set
 * accepts only "B". The handler registers itself with the parser when it is constructed.
 */
package com.motorola.atcmd.Extension;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.ModemBase;

/**
 * AtCGCLASS class represents the at+cgclass command.
 */
public class AtCGCLASS extends AtCommandHandler {

    /**
     * AtCGCLASS's constructor.
     * @param currModem modem the AtCommands are associated to.
     */
    public AtCGCLASS(ModemBase currModem) {
        super(currModem);
        // Registration happens in the constructor with no dependency check, so the command is live
        // as soon as the handler exists.
        modembase.getAtParser().register("+CGCLASS", this);
        mArgRegularExpr = "B";
    }

    /**
     * {@inheritDoc}
     */
    public AtCommandResult handleReadCommand() {
        return new AtCommandResult("+CGCLASS:B");
    }

    /**
     * {@inheritDoc}
     */
    public AtCommandResult handleSetCommand(Object[] args) {
        int state;
        // A bare set with no argument succeeds. Otherwise args[0] is cast to String, and "B" gives
        // OK while anything else gives ERROR.
        if (args.length == 0)
            return new AtCommandResult(AtCommandResult.OK);
        else{
            String mode = (String)args[0];
            AtCommandLogUtil.logd("ATCMD", "Try to set CLASS to " + mode);
            state=mode.equals("B")?AtCommandResult.OK:AtCommandResult.ERROR;
            return new AtCommandResult(state);
        }
    }

    /**
     * {@inheritDoc}
     */
    public AtCommandResult handleTestCommand() {
        return new AtCommandResult("+CGCLASS: (B)");
    }

}
