/*
 * Keeps a single mode value for AT+CMOD that is set, read and tested through the parser entry the
 * constructor registers, and put back to 0 on reset.
 */
package com.motorola.atcmd.Extension;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.ModemBase;

/**
 * AT+CMOD command handler
 * The AT command defines for mode support
 * It is about the design as follows
 * 1) AT+CMOD=  Set handle
 * 2) AT+CMOD?  Read handle
 * 3) AT+CMOD=? Test handle
 *
 */
public class AtCMOD extends AtCommandHandler {
   private int mMode = 0;

   public AtCMOD(ModemBase mb) {
     super(mb);
     mArgRegularExpr="(0)?"; // only 0 is accepted

     modembase.getAtParser().register("+CMOD", this);
     AtCommandLogUtil.logd("ATCMD","Construct a new CMOD handler");
   }

  @Override
   public AtCommandResult handleReadCommand() {
     return new AtCommandResult ("+CMOD: " + mMode);
   }

   @Override
   public AtCommandResult handleSetCommand (Object[] args) {
     // With no argument the mode returns to 0; otherwise args[0] is taken as an Integer, which the
     // argument pattern limits to 0.
     if (args.length == 0) {
       // nothing given so set the mode back to zero
       mMode=0;
     } else {
       // if not try to set the mode
       mMode = ((Integer)args[0]).intValue();
     }
     return new AtCommandResult (AtCommandResult.OK);
   }

   @Override
   public AtCommandResult handleTestCommand() {
     return new AtCommandResult( "+CMOD: " + "(0)" );
   }

   /**
    * Restores the default mode.
    */
   @Override
   public void reset(boolean nvm_too) {
     // nvm_too makes no difference; the mode always returns to 0.
     mMode = 0;
   }
}
