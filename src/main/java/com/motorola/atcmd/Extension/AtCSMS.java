package com.motorola.atcmd.Extension;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.ModemBase;

/**
**
** Purpose: select message service
** 
** Command:
**		+CSMS=<service> 
**		
**	Response:
**		+CSMS: <mt>,<mo>,<bm>
*******/

public class AtCSMS extends AtCommandHandler {

   /***********************
   ** CTOR and DTOR
   ****/

   public AtCSMS (ModemBase currModem) {
      super(currModem);   // currModem is not expected to be null
      // The parser accepts only service 128.
      mArgRegularExpr = "128";
      modembase.getAtParser().register("+CSMS", this);  // register incoming message with the parser
   } /** end CTOR **/

   @Override
   public AtCommandResult handleSetCommand (Object [] args) {
      // Always the same support values, since 128 is the only service that can get here.
      AtCommandResult result = new AtCommandResult(AtCommandResult.OK);
      result.addResponse ("+CSMS: 1,1,0");
      return result;
   } /** end handleSetCommand() **/

   @Override
   public AtCommandResult handleReadCommand () {
      AtCommandResult result = new AtCommandResult(AtCommandResult.OK);
      // The read form also reports the selected service, 128, ahead of the same support values.
      result.addResponse ("+CSMS: 128,1,1,0");
      return result;
   } /** end handleReadCommand() **/

   @Override
   public AtCommandResult handleTestCommand () {
      AtCommandResult result = new AtCommandResult(AtCommandResult.OK);
      result.addResponse ("+CSMS: (128)");  // only service 128 is supported
      return result;
   } /** end handleTestCommand() **/

}
