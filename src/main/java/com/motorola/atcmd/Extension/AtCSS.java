package com.motorola.atcmd.Extension;

import android.content.Context;
import android.view.WindowManager;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.ModemBase;

/**
**
** Purpose: report device's screen size
**
** Report device's screen size in pixels:
** Action command: +CSS 
** Response: +CSS: <width>,<height>       (in number of pixels)
********/

public  class AtCSS extends AtCommandHandler {

   /***********************
   ** CTOR and DTOR
   ****/
   public AtCSS (ModemBase currModem) {
      super(currModem);  // currModem is not expected to be null
      modembase.getAtParser().register("+CSS", this);  // register incoming message with the parser
      // The window service may be missing; handleActionCommand then answers with an error.
      mWS = (WindowManager)modembase.appcontext.getSystemService(Context.WINDOW_SERVICE);
   } /** end CTOR **/


   /***********************
   ** Data types/variables
   ***/
   private WindowManager mWS;


   /***********************
   ** Overriding public methods
   ****/

   public AtCommandResult handleActionCommand () {
      AtCommandResult result;
      log("handleActionCommand");
      if (mWS!=null) {
         // Both values come from the default display as it currently reports them, so width and
         // height can swap with rotation.
         int width = mWS.getDefaultDisplay().getWidth();
         int height = mWS.getDefaultDisplay().getHeight();
         log("width = " + width);
         log("height = " + height);
         result = new AtCommandResult ("+CSS: "+ width + "," + height);
      } else {
         result = new AtCommandResult (AtCommandResult.ERROR);
      }
      return result;
   }


   /**
    * Every message is logged under the "ATCMD" tag at debug level.
    */
   private static void log(String msg) {
      AtCommandLogUtil.logd("ATCMD", msg);
   }

}
