/*
 * Reports the calls held by callStates in +CLCC form. The command is registered only while
 * callStates exists, so handleActionCommand uses it without a null check.
 */
package com.motorola.atcmd.Extension;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandHandlerExtApi;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.CallStates;
import com.motorola.atcmd.base.ModemBase;

/**
 * AT+CLCC lists the current calls, one line each:
 * +CLCC: <idx>,<dir>,<stat>,<mode>,<mpty>,"<number>",<type>
 */
public class AtCLCC extends AtCommandHandler implements AtCommandHandlerExtApi {
    private boolean mDepReady = false;

    public AtCLCC(ModemBase mb) {
        super(mb);
    }

    public void handlerDepsChanged() {
        if (!mDepReady && modembase.callStates != null) {
            modembase.getAtParser().register("+CLCC", this);
            mDepReady = true;
        } else if (mDepReady && modembase.callStates == null) {
            modembase.getAtParser().unregister("+CLCC");
            mDepReady = false;
        }
    }

    public AtCommandResult handleActionCommand() {
        AtCommandResult result = new AtCommandResult(AtCommandResult.OK);
        // Stat and Mode are declared in 27.007 order, so their ordinals are the codes.
        for (CallStates.CallState cs : modembase.callStates.getCallStates()) {
            result.addResponse("+CLCC: " + cs.idx + "," + cs.dir + "," + cs.stat.ordinal() + ","
                    + cs.mode.ordinal() + "," + (cs.isMpty ? 1 : 0) + ",\"" + cs.number + "\","
                    + cs.type);
        }
        return result;
    }

    public AtCommandResult handleTestCommand() {
        return new AtCommandResult(AtCommandResult.OK);
    }
}
