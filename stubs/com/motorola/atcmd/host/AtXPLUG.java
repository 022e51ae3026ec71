// Stand-in for the handlers of an installed AT command plugin: AT+XPLUG (and the plugin's
// AT+CUSD, one of the commands a tablet build takes from plugins) answer "<cmd>: example plugin".
package com.motorola.atcmd.host;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.ModemBase;

public class AtXPLUG extends AtCommandHandler {
    private String mName;

    public AtXPLUG(ModemBase mb) {
        this(mb, "+XPLUG");
    }

    AtXPLUG(ModemBase mb, String name) {
        super(mb);
        mName = name;
        mb.getAtParser().register(name, this);
    }

    @Override
    public AtCommandResult handleActionCommand() {
        return new AtCommandResult(mName + ": example plugin");
    }

    public static class Cusd extends AtXPLUG {
        public Cusd(ModemBase mb) {
            super(mb, "+CUSD");
        }
    }

    // declared only by the badly declared plugin
    public static class Bad extends AtXPLUG {
        public Bad(ModemBase mb) {
            super(mb, "+XBAD");
        }
    }
}
