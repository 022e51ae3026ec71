/*
 * Stores the value of a one-digit basic command and reports it back on read. The protected
 * constructor lets a subclass reuse this for another letter and range.
 */
package com.motorola.atcmd.Basic;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.ModemBase;

/**
 * ATL: speaker loudness 0-3. The phone has no modem speaker, so the value is only kept.
 */
public class AtL extends AtCommandHandler {
    private final char mName;
    /**
     * 0 until set; held only in memory.
     */
    private int mValue = 0;

    public AtL(ModemBase mb) {
        this(mb, 'L', "[0-3]?");
    }

    protected AtL(ModemBase mb, char name, String argRegularExpr) {
        super(mb);
        mName = name;
        mArgRegularExpr = argRegularExpr;
        modembase.getAtParser().register(Character.valueOf(name), this);
    }

    public AtCommandResult handleReadCommand() {
        return new AtCommandResult(mName + ": " + mValue);
    }

    public AtCommandResult handleBasicCommand(String argStr) {
        // The pattern allows at most one digit, so parseInt cannot fail: "" gives 0, "2" gives 2,
        // and a later read shows "L: 2".
        mValue = (argStr.length() == 0) ? 0 : Integer.parseInt(argStr);
        return new AtCommandResult(AtCommandResult.OK);
    }
}
