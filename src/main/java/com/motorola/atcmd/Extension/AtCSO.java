/*
 * Answers +CSO queries about screen orientation from the app's Resources configuration: a read
 * reports 1 for landscape and 0 for portrait, and returns ERROR for any other value or when no
 * Resources were obtained. A set is accepted with OK when it has exactly one argument, and the
 * test lists (0,1).
 */
package com.motorola.atcmd.Extension;

import android.content.res.Configuration;
import android.content.res.Resources;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.ModemBase;

/**
**
** Purpose: reports the current screen orientation
**
** Read response: +CSO: 1 for landscape, +CSO: 0 for portrait
********/

public class AtCSO extends AtCommandHandler {
   /**
    * Obtained once in the constructor; the configuration is read again on each query, so the reply
    * follows the current orientation.
    */
   private final Resources mResources;

  /***********************
   ** CTOR and DTOR
   ****/
   public AtCSO (ModemBase currModem) {
      super(currModem);  // currModem is not expected to be null
      modembase.getAtParser().register("+CSO", this);  // register incoming message with the parser
      mArgRegularExpr = null;
      mResources = modembase.appcontext.getResources();
   } /** end CTOR **/

   /***********************
   ** Overriding public methods
   ****/

   @Override
   public AtCommandResult handleSetCommand(Object[] args) {
      // Only the argument count is checked and the value is not applied, so +CSO=1 and +CSO=0 both
      // return OK.
      return (args.length != 1) ? new AtCommandResult(AtCommandResult.ERROR)
          : new AtCommandResult(AtCommandResult.OK);
   } /** end handleSetCommand() **/


   @Override
   public  AtCommandResult handleReadCommand() {
      final StringBuilder resp = new StringBuilder("+CSO: ");
      AtCommandResult result;
      if (mResources != null) {
         int orientation = mResources.getConfiguration().orientation;
         AtCommandLogUtil.logd("ATCMD", "The orientation is " + orientation);
         if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
            resp.append('1');
         } else if(orientation == Configuration.ORIENTATION_PORTRAIT) {
            resp.append('0');
         } else {
            // Any other orientation, such as undefined, ends with ERROR before the reply text is
            // used.
            AtCommandLogUtil.loge("ATCMD", "The orientation is invalid" + orientation);
            return new AtCommandResult(AtCommandResult.ERROR);
         }
         result = new AtCommandResult(resp.toString());
      } else {
         AtCommandLogUtil.loge("ATCMD", "mResources is null!");
         result = new AtCommandResult(AtCommandResult.ERROR);
      }
      return result;
   }
   

   @Override
   public  AtCommandResult handleTestCommand() {
      return new AtCommandResult("+CSO: (0,1)");
   }

}
