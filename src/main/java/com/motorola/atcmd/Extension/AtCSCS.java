package com.motorola.atcmd.Extension;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.ModemBase;

/**
**
** Purpose: Set UE's character set
**
** Read command:[at+cscs?]
** Write command:[at+cscs=<chstr>]
** Test command:[at+cscs=?]
**
**
*******/

public class AtCSCS extends AtCommandHandler {

   /*********************************
   ** CTOR and DTOR.
   **
   ****/
   public AtCSCS(ModemBase currModem) {
      super(currModem);    // currModem is not expected to be null
      // The argument pattern must list the same sets as handleTestCommand: GSM is offered only
      // when the phone is not CDMA.
      if (modembase.IsCDMA()) {
         mArgRegularExpr = "\"ASCII\"|\"UCS2\""; 
      } else {
         mArgRegularExpr = "\"GSM\"|\"ASCII\"|\"UCS2\"";
      }
      modembase.getAtParser().register("+CSCS", this);  // register incoming message with the parser
      AtCommandLogUtil.logd("ATCMD", "Construct a new CSCS handler");
      // Publishes the initial "ASCII" to the shared data so other handlers can read a character
      // set before any +CSCS is set.
      reset(false);
   }

   /***********************
   ** Data types/variables
   ***/
   private String  mCscs = "ASCII";

   /***********************
    ** Overriding public methods
    ****/
   @Override
   public AtCommandResult handleReadCommand() {
      return new AtCommandResult("+CSCS: \"" + mCscs + "\"");
   }// end of handleReadCommand


   @Override    
   public AtCommandResult handleSetCommand(Object[] args) {
      // The argument arrives still quoted; the text up to the closing quote is kept, so "\"UCS2\""
      // becomes UCS2.
      mCscs = (String) args[0];
      int closingQuote = mCscs.indexOf('"', 1);
      mCscs = mCscs.substring(1, closingQuote);
      AtCommandLogUtil.logd("ATCMD", "New CSCS:" + mCscs);

      // also update the <chset> value of the shared data
      modembase.setShareData(ModemBase.ShareDataKey.KEY_CSCS,mCscs);
      // The shared data is updated on every set, so readers always see the latest character set.
      return new AtCommandResult(AtCommandResult.OK);
   }// end of handleSetCommand


   @Override
   public AtCommandResult handleTestCommand() {
       if (modembase.IsCDMA()) {
          return new AtCommandResult("+CSCS: (\"ASCII\",\"UCS2\")");
       } else {
          return new AtCommandResult("+CSCS: (\"GSM\",\"ASCII\",\"UCS2\")");
       }
   }// end of handleTestCommand


   @Override
   public void reset(boolean nvm_too) {
      mCscs = "ASCII";
      // also update the <chset> value of the shared data
      modembase.setShareData(ModemBase.ShareDataKey.KEY_CSCS, mCscs);
   }

}
