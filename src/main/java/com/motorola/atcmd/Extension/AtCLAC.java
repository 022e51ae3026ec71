/*
 * Answers AT+CLAC with one line per name the parser holds at that moment, so commands unregistered
 * for missing services are absent.
 */
package com.motorola.atcmd.Extension;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.ModemBase;

/**
 * AT+CLAC lists the commands registered with the parser when it runs, plugins included,
 * one "AT<name>" line each.
 */
public class AtCLAC extends AtCommandHandler {
    public AtCLAC(ModemBase mb) {
        super(mb);
        modembase.getAtParser().register("+CLAC", this);
    }

    public AtCommandResult handleActionCommand() {
        AtCommandResult result = new AtCommandResult(AtCommandResult.OK);
        // getCommands is sorted, so basic letters and + names come out in string order; for
        // example "AT+CLAC" comes before "ATD".
        for (String name : modembase.getAtParser().getCommands()) {
            result.addResponse("AT" + name);
        }
        return result;
    }

    public AtCommandResult handleTestCommand() {
        return new AtCommandResult(AtCommandResult.OK);
    }
}
