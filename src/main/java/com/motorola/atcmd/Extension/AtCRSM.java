package com.motorola.atcmd.Extension;

import android.os.RemoteException;

import com.motorola.android.telephony.AtCmdCallbackListener;
import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandHandlerExtApi;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.ModemBase;

/**
**
** Purpose: SIM interface
**
** Execute the SIM read/update function
** Command         Response
**    +CRSM=<command>[,<fileId>[,<P1>,<P2>,<P3>[,<data>[,<path>]]]]   +CRSM: <sw1>,<sw2>[,<response>]
**
** Parameter
**    <command> - value of parameter corresponding to the command:
**         Command Code:    Command Name:
**             176           READ BINARY
**             178           READ RECORD
**             192           GET RESPONSE
**             214           UPDATE BINARY
**             220           UPDATE RECORD
**             242           STATUS
**       Any other <command> is rejected with an error.
**     <fileId> - value of parameter corresponding to EF ID
**     <P1> - value of parameter
**     <P2> - value of parameter
**     <P3> - value of parameter
**     <data> - information which shall be written to the SIM
**     <path> - the path of the file on the SIM
**
**     Return Msg:
**     +CRSM: <sw1>,<sw2>,<response>
**     <sw1> <sw2>  SIM command status information (hexadecimal)
**     <response>  information reply (hexadecimal)
********/

public class AtCRSM extends AtCommandHandler implements AtCommandHandlerExtApi {

   /***********************
   ** CTOR and DTOR
   ****/

   public AtCRSM (ModemBase currModem) {
      // The base constructor is handed the modem, but nothing is registered here; parser and
      // callback registration wait for handlerDepsChanged.
      super(currModem);   // currModem is not expected to be null
   } /** end CTOR **/


   /***********************
   ** Data types/variables
   ****/

   /**
   ** Converts a value from 0 to 15 to an upper-case hex digit
   **/
   private static char hex(int i) {
      // Only 0 to 15 give a hex digit; a larger value falls to the default branch and yields a
      // character past '9'.
      char c;
      switch (i) {
         case 10: c = 'A'; break;
         case 11: c = 'B'; break;
         case 12: c = 'C'; break;
         case 13: c = 'D'; break;
         case 14: c = 'E'; break;
         case 15: c = 'F'; break;
         default:  c = (char)('0' + i);
      }
      return c;
   } /** end hex() **/

   /**
    * Formats one status word as two upper-case hex digits; -128..-1 are wrapped into 128..255
    * first, so 144 and -112 both give "90".
    */
   private static String intAsString(int i) {
      StringBuffer md = new StringBuffer(3);
      if (i < 0) {
         i = i + 256;
      }
      md.append(hex(i / 16));
      md.append(hex(i % 16));
      return md.toString();
   } /** end intAsString() **/

   /**
    * Each byte becomes two hex digits, with signed bytes wrapped into 0..255, so {0x6F,
    * (byte)0xC2} gives "6FC2"; an empty array gives "".
    */
   private static String bytesAsString(byte[] b) {
      StringBuffer md = new StringBuffer(32);
      for (int i = 0; i < b.length; i++) {
         int j = b[i];
         if (j < 0) {
            j = j + 256;
         }
         md.append(hex(j / 16));
         md.append(hex(j % 16));
      }
      return md.toString();
   }  /** end bytesAsString() **/

   /**
    * True while "+CRSM" is registered with the parser.
    */
   private boolean mRegisterStatus = false;
   /**
    * Set just before simIO and cleared by the first SIM I/O callback that answers it, so each
    * request produces at most one reply line.
    */
   private boolean mSimReq = false;
   /**
    * True while the telephony callback is registered; cleanUp uses it to unregister.
    */
   private boolean mRegistered = false;

   private AtCmdCallbackListener mSIMIOListener = new AtCmdCallbackListener () {
      public void onSIMIOComplete(int sw1, int sw2, byte [] resp) {
         AtCommandLogUtil.logd("ATCMD","enter onSIMIOComplete()!" );
         // Callbacks arriving with no request pending are dropped, so no unsolicited "+CRSM:" line
         // is sent.
         if (mSimReq) {
            mSimReq = false;
            String at = intAsString(sw1) + "," + intAsString(sw2);
            // With a null or empty response only the status words are sent, e.g. "+CRSM: 90,00".
            if (resp != null && resp.length > 0)
                            at = at + "," + bytesAsString(resp);
            modembase.sendAtCommandResult(new AtCommandResult("+CRSM: " + at));
            AtCommandLogUtil.logd("ATCMD","+CRSM: " + at);
         }
      }
      public void onComplete(int what, int operation, int result) {
         AtCommandLogUtil.logd("ATCMD","enter onComplete()!" );
         // Only what 12000 ends the pending request, and an error result is sent only with a
         // negative result; a non-negative one is just logged.
         if (mSimReq) {
            if (what == 12000) {
               mSimReq = false;
               AtCommandLogUtil.logd("ATCMD","what = AtCmdConstants.TT_SIMIO");
               AtCommandLogUtil.logd("ATCMD","result = " + result);
               if(result >= 0) {
                  AtCommandLogUtil.loge("ATCMD","wrong callback called from telephony");
               } else {
                  modembase.sendAtCommandResult(new AtCommandResult(AtCommandResult.ERROR));
               }
            }
         }
      }
   };

   /***********************
   ** Overriding public methods
   ****/

   @Override
   public void handlerDepsChanged() {
      // The callback is registered before the command, so +CRSM is accepted only once replies can
      // arrive; if registration throws, mRegisterStatus stays false and the next dependency change
      // retries.
      if ((modembase.telephonyAtCmdService != null) && (modembase.simCardService != null) &&
             (mRegisterStatus == false)) {
         try {
            modembase.telephonyAtCmdService.registerCallback(0, mSIMIOListener.callback);
            mRegistered = true;
            AtCommandLogUtil.logd("ATCMD", " registerCallback for the mAtCmdService service!");
         } catch (RemoteException e) {
            e.printStackTrace();
            AtCommandLogUtil.loge("ATCMD", " RemoteException created in registerCallback for the mAtCmdService service!");
            return;
         }
         modembase.getAtParser().register("+CRSM", this);  // register incoming message with the parser
         AtCommandLogUtil.logd("ATCMD", "registered into the atcmd fw!");
         mRegisterStatus = true;
      } else if (((modembase.telephonyAtCmdService == null) || (modembase.simCardService == null)) &&
             (mRegisterStatus == true)) {
         // Only the parser registration is undone here; the callback stays registered until
         // cleanUp.
         modembase.getAtParser().unregister("+CRSM");
         AtCommandLogUtil.logd("ATCMD", "unregistered from the atcmd fw!");
         mRegisterStatus = false;
      }
   } /** end handlerDepsChanged() **/


   @Override
   public AtCommandResult handleSetCommand(Object[] args) {
      int com;
      int fileId;
      int p1 = 0;
      int p2 = 0;
      int p3 = 0;
      String data = null;
      String path = null;
      String pin2 = null;
      AtCommandResult result;

      // Without the SIM service the command fails before any argument is inspected.
      if (modembase.simCardService == null) {
         AtCommandLogUtil.loge("ATCMD","mSimCardService isn't active");
         result = new AtCommandResult(AtCommandResult.ERROR);
         return result;
      }

      // The do/while(false) lets every check break out to the single return with its result set.
      do {
         if (1 > args.length || !(args[0] instanceof Integer)) {
            AtCommandLogUtil.loge("ATCMD","Invalid parameters");
            result = new AtCommandResult(AtCommandResult.ERROR);
            break;
         }
         AtCommandLogUtil.logd("ATCMD","args[0] = " + args[0]);

         com = (Integer)args[0];
         if (com != 176 && com != 178 && com != 192 && com != 214 && com != 220 && com != 242) {
            AtCommandLogUtil.loge("ATCMD","Invalid cmd: " + com);
            result = new AtCommandResult(AtCommandResult.ERROR);
            break;
         }
         AtCommandLogUtil.logd("ATCMD","cmd =: " + com);

         if (2 > args.length) {
            AtCommandLogUtil.loge("ATCMD","Invalid fileId for cmd " + com);
            result = new AtCommandResult(AtCommandResult.ERROR);
            break;
         }
         fileId = (Integer)args[1];

         AtCommandLogUtil.logd("ATCMD","fileId =: " + fileId);
         // GET RESPONSE (192) and STATUS (242) may omit P1 to P3, which then stay 0; every other
         // command needs all three.
         if (192 != com && 242 != com && 5 > args.length) {
            AtCommandLogUtil.loge("ATCMD","Invalid parameters for cmd " + com);
            result = new AtCommandResult(AtCommandResult.ERROR);
            break;
         }

         // P1 to P3 are read only as a complete set of three.
         if (5 <= args.length) {
            p1 = (Integer)args[2];
            p2 = (Integer)args[3];
            p3 = (Integer)args[4];
         }
         if (6 <= args.length)
            data = (String)args[5];
         if (7 <= args.length)
            path = (String)args[6];

         byte[] dataArr = null;
         // Data is passed as the bytes of its text and is not hex-decoded, so "00FF" becomes four
         // bytes.
         if (data != null) {
            dataArr = data.getBytes();
         }

         try {
            // The flag is set before the call so that a callback arriving during simIO still finds
            // the request pending.
            mSimReq = true;
            // pin2 is always null on this path.
            modembase.simCardService.simIO(com, fileId, path, p1, p2, p3, dataArr, pin2);
         } catch (Exception e) {
            e.printStackTrace();
            mSimReq = false;
            result = new AtCommandResult(AtCommandResult.ERROR);
            break;
         }
         // 100 is returned once the request is handed off; the "+CRSM:" line itself is sent later
         // by mSIMIOListener.
         result = new AtCommandResult(AtCommandResult.ASYNC);
      } while (false);
      return result;
         
   } /** end handleSetCommand() **/
   

   @Override
   public void cleanUp () {
      // Only the telephony callback is released here; the parser registration is left to
      // handlerDepsChanged.
      if (mRegistered && modembase.telephonyAtCmdService != null) {
         try{
            modembase.telephonyAtCmdService.unRegisterCallback (mSIMIOListener.callback);
         } catch (RemoteException e) {
            e.printStackTrace();
         }
         mRegistered = false;
      }  /** end if **/
   } /** end cleanUp() **/

}
