/*
 * Handles +CSIM generic SIM access: a quoted hex command string is checked against its stated
 * length and sent upper-cased to simCardService.AtcAccessGenericSIM, and the reply comes back
 * later through mACCSIMListener. handlerDepsChanged ties registration to both services: it
 * registers the callback first and only then the +CSIM parser entry, and removes the parser entry
 * when either service goes away. mSimReq pairs a request with its single reply: handleSetCommand
 * raises it, and whichever callback answers first lowers it and sends the result. cleanUp removes
 * the callback.
 */
package com.motorola.atcmd.Extension;

import android.os.RemoteException;

import com.motorola.android.telephony.AtCmdCallbackListener;
import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandHandlerExtApi;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.ModemBase;

/*
**
** Purpose: generic SIM access
**
** Command         Response
**    +CSIM=<length>,<command>    +CSIM: <length>,<response>
**
** Parameter
**	<length> - length of the characters that are sent to the TE in the 'character sent to TE'   
**		part of +CSIM	
**	<command> - information which shall be written to the SIM
**	<response> - information response from the SIM
********/

public class AtCSIM extends AtCommandHandler implements AtCommandHandlerExtApi {

   /***********************
   ** CTOR and DTOR
   ****/

   public AtCSIM (ModemBase currModem) {
      super(currModem);   // currModem is not expected to be null
   } /** end CTOR **/

   /***********************
   ** Data types/variables
   ****/

   /**
   ** For check the validation of input parameter "command"
   **/

   private static boolean isvalid(String data) {
       // Accepts only digits and the upper-case letters A to F, so callers upper-case first; an
       // empty string passes, "A0C0" is valid and "A0G0" fails at its third character.
       boolean valid = true;
       for (int i =0; i<data.length(); i++) {
          if (!Character.isDigit(data.charAt(i)) && (data.charAt(i)<'A' || data.charAt(i)>'F')) {
            valid = false;
            break;
          }
       }
       return valid;
   } /** end isvalid() **/

   /**
    * Tracks whether +CSIM is registered with the parser, so handlerDepsChanged registers or
    * unregisters only once per change of the services.
    */
   private boolean mRegisterStatus = false;
   /**
    * True only while a request sent by handleSetCommand awaits its reply; both callbacks ignore
    * events while it is false.
    */
   private boolean mSimReq = false;
   /**
    * Tracks the callback registration with telephonyAtCmdService separately from the parser entry,
    * so cleanUp unregisters the callback only if it was registered.
    */
   private boolean mRegistered = false;

   private AtCmdCallbackListener mACCSIMListener = new AtCmdCallbackListener () {
     
      public void onACCSIMComplete(byte [] resp) {
         AtCommandLogUtil.logd("ATCMD","enter onACCSIMComplete()!" );
         if (mSimReq) {
            mSimReq = false;
            if (resp != null) {
                // The first byte is the length, read unsigned (0 to 255); resp must hold at least
                // this byte.
                int length = resp[0] & 0xFF;
                // The bytes after the length byte become text with the platform default charset
                // and are sent as they are, so bytes {4,'9','0','0','0'} give +CSIM:4,9000.
                String dataCont = new String(resp, 1, resp.length - 1);
                modembase.sendAtCommandResult(new AtCommandResult("+CSIM:" + length + "," + dataCont));
                AtCommandLogUtil.logd("ATCMD","+CSIM: " + length + "," + dataCont);
            } else {
                AtCommandLogUtil.logd("ATCMD","Response is NULL!!!");
                modembase.sendAtCommandResult(new AtCommandResult(AtCommandResult.ERROR));
            }
         } else {
            // As in onComplete, a reply with no request pending is dropped.
            AtCommandLogUtil.logd("ATCMD","mSimReq is false!!!");
         }
      }

      public void onComplete(int what, int operation, int result) {
         AtCommandLogUtil.logd("ATCMD","enter onComplete()!" );
         if (mSimReq) {
            // 600 is the only what reported; any other what leaves the request pending.
            if (what == 600) {
               mSimReq = false;
               AtCommandLogUtil.logd("ATCMD","what = AtCmdConstants.OP_ACCSIM");
               AtCommandLogUtil.logd("ATCMD","result = " + result);
               // A non-negative result here is only logged; ERROR goes out only for a negative
               // one.
               if(result >= 0) {
                  AtCommandLogUtil.loge("ATCMD","wrong callback called from telephony");
               } else {
                  modembase.sendAtCommandResult(new AtCommandResult(AtCommandResult.ERROR));
               }
            } else {
               AtCommandLogUtil.logd("ATCMD","what = " + what);
            }
         }
      }
   };

  
   /***********************
   ** Overriding public methods
   ****/

   @Override
   public void handlerDepsChanged() {
      if ((modembase.telephonyAtCmdService != null) && (modembase.simCardService != null) &&
             (mRegisterStatus == false)) {
         try {
            // The callback is registered before the parser entry; if this throws, the early return
            // leaves mRegisterStatus false so a later call tries again, and +CSIM stays
            // unregistered meanwhile.
            modembase.telephonyAtCmdService.registerCallback(0, mACCSIMListener.callback);
            mRegistered = true;
            AtCommandLogUtil.logd("ATCMD", " registerCallback for the mAtCmdService service!");
         } catch (RemoteException e) {
            e.printStackTrace();
            AtCommandLogUtil.loge("ATCMD", " RemoteException created in registerCallback for the mAtCmdService service!");
            return;
         }
         modembase.getAtParser().register("+CSIM", this);  // register incoming message with the parser
         AtCommandLogUtil.logd("ATCMD", "registered into the atcmd fw!");
         mRegisterStatus = true;
      } else if (((modembase.telephonyAtCmdService == null) || (modembase.simCardService == null)) &&
             (mRegisterStatus == true)) {
         // Only the parser entry is removed here; the callback stays registered and mRegistered
         // stays true until cleanUp.
         modembase.getAtParser().unregister("+CSIM");
         AtCommandLogUtil.logd("ATCMD", "unregistered from the atcmd fw!");
         mRegisterStatus = false;
      }
   } /** end handlerDepsChanged() **/


   @Override
   public AtCommandResult handleSetCommand(Object[] args) {
      int length;

      AtCommandResult result;

      do {
         // Exactly two arguments are required, the first an Integer, so +CSIM=4 alone is rejected.
         if ((args.length != 2) || !(args[0] instanceof Integer)) {
            AtCommandLogUtil.loge("ATCMD","Invalid parameters");
            result = new AtCommandResult(AtCommandResult.ERROR);
            break;
         }
         AtCommandLogUtil.logd("ATCMD","args[0] = " + args[0]);
         AtCommandLogUtil.logd("ATCMD","args[1] = " + args[1]);
         length = (Integer)args[0];
         String rawdata = (String)args[1];

         // A zero length is rejected first; then the raw string must be wrapped in double quotes
         // with no whitespace between them, so "a0c0" passes and "a0 c0" fails.
         if (length == 0) {
            result = new AtCommandResult(AtCommandResult.ERROR);
            break;
         } else if (rawdata.matches("\"(\\S)*\"")) {
             AtCommandLogUtil.logd("ATCMD", "Valid data with quotation marks!");
         } else {
            AtCommandLogUtil.loge("ATCMD","Invalid parameters");
            result = new AtCommandResult(AtCommandResult.ERROR);
            break;
         }         

         // Strips the two quotes the pattern above required.
         String data = ((String)args[1]).substring(1, ((String)args[1]).length() - 1);
         AtCommandLogUtil.logd("ATCMD","data = " + data);

         // length counts hex characters, not bytes: for "a0c0" it must be 4, and the upper-cased
         // text must be all hex digits.
         if ((length != data.length()) || !isvalid(data.toUpperCase())) {
            AtCommandLogUtil.loge("ATCMD","Invalid parameters");
            result = new AtCommandResult(AtCommandResult.ERROR);
            break;
         }

         AtCommandLogUtil.logd("ATCMD","length = " + length);
         AtCommandLogUtil.logd("ATCMD", "data = " + data);

         byte[] dataArr = null;
         if (data != null) {
            // The upper-cased hex text is sent as its character bytes, not decoded into binary, so
            // "A0C0" becomes four bytes.
            dataArr = data.toUpperCase().getBytes();
            AtCommandLogUtil.logd("ATCMD", "dataArr = " + dataArr);
         }

         try {
            // Raised before the call so the callbacks accept the reply, and lowered again if the
            // call throws; ASYNC is returned because the final reply is sent later by a callback.
            mSimReq = true;
            modembase.simCardService.AtcAccessGenericSIM(length, dataArr);
         } catch (Exception e) {
            e.printStackTrace();
            mSimReq = false;
            result = new AtCommandResult(AtCommandResult.ERROR);
            break;
         }
         result = new AtCommandResult(AtCommandResult.ASYNC);
      } while (false);
      return result;
   } /** end handleSetCommand() **/
   
   @Override
   public void cleanUp () {
      // Only the callback is removed; the +CSIM parser entry is left to handlerDepsChanged.
      if (mRegistered && modembase.telephonyAtCmdService != null) {
         try{
            modembase.telephonyAtCmdService.unRegisterCallback (mACCSIMListener.callback);
         } catch (RemoteException e) {
            e.printStackTrace();
         }
         mRegistered = false;
      }  /** end if **/
   } /** end cleanUp() **/

}
