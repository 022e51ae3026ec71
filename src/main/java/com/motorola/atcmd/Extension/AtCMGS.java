/*
 * Implements AT+CMGS in two steps that share this object's fields. handleSetCommand parses the
 * argument, stores either the PDU length or the destination number, raises mIstakeOverModemInput,
 * prints the "> " prompt and returns ASYNC. When a MESSAGE_INPUT_READY or MESSAGE_INPUT_CANCEL
 * broadcast arrives, mSmsInputIntentReceiver reads the body collected by AtSmsUtil and sends it as
 * text or as a PDU, or answers OK on cancel. The final +CMGS response comes later from
 * mSmsSndIntentReceiver, which waits for the sent report of the last part. handlerDepsChanged must
 * run before any of this, since it registers both receivers and the +CMGS parser entry.
 */
package com.motorola.atcmd.Extension;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandHandlerExtApi;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.AtErrorCode;
import com.motorola.atcmd.base.AtSmsUtil;
import com.motorola.atcmd.base.ModemBase;

/**
 * The send message command
 * It is about the design as follows
 * 1)Record the destinationNo and entry to wait sms input status.
 * 2)Compose the sms message(need concatenation) and send out.
 */
public class AtCMGS extends AtCommandHandler implements AtCommandHandlerExtApi {
  /**
   * Set once handlerDepsChanged has registered the receivers and the parser entry; it stops a
   * second registration and tells cleanUp whether there is anything to unregister.
   */
  private boolean mReady = false;
  /**
   * PDU-mode length from AT+CMGS=<length>, compared later with the converted PDU after its SMSC
   * part is left out.
   */
  private int mPduLengh;
  /**
   * Text-mode destination with the surrounding quotes removed, e.g. "+123" from "\"+123\"".
   */
  private String mDestinationAddress;
  /**
   * True between an accepted AT+CMGS= and the next input broadcast; the input receiver ignores
   * broadcasts while it is false, so only one answer is given per command.
   */
  private boolean mIstakeOverModemInput = false;
  private AtSmsUtil mSmsUtilApi = AtSmsUtil.getInstance();


 /**
  * SMS send Finish Broadcast Receiver
  */
  private final BroadcastReceiver mSmsSndIntentReceiver = new BroadcastReceiver() {
  // Forwards every send result to the conversation app and, for the last part only, ends the
  // pending AT+CMGS with OK and the reference number or with CMS_UNKNOWN.
  @Override
    public void onReceive(Context context, Intent intent) {
      String sendCmdName =  intent.getStringExtra("SendCmdName");
      // The same sent-report actions can carry results for other commands; only those tagged
      // "+CMGS" are handled here.
      if (!"+CMGS".equals(sendCmdName)) {
         return;
      }

      String action = intent.getAction();

      Uri msgSndUri  = intent.getData();
      int resultCode = getResultCode();

      // MESSAGE_STATUS_RECEIVED also passes the filter but falls through this check with no action
      // and no response.
      if ("com.mot.atcmd.Sms.MESSAGE_SENT".equals(action)) {

         Intent smsSendCompleteIntent = new Intent("com.android.mms.transaction.MESSAGE_SENT");
         smsSendCompleteIntent.setData(msgSndUri);
         smsSendCompleteIntent.setClassName("com.motorola.blur.conversations","com.motorola.blur.conversations.transaction.SmsReceiver");

         // The result code received here is passed on unchanged through the PendingIntent, so the
         // conversation receiver sees the same success or failure.
         PendingIntent smsSendCompleteBroadcast = PendingIntent.getBroadcast(modembase.appcontext, 0, smsSendCompleteIntent, 0);
         try {
            if (smsSendCompleteBroadcast != null) {
               smsSendCompleteBroadcast.send(resultCode);
            }

         } catch (PendingIntent.CanceledException e) {
              e.printStackTrace();
         }


         // A missing flag counts as not last, so earlier parts of a concatenated message produce
         // no AT response; only the part flagged "yes" ends the command.
         boolean isLastPackageOfSMS = false;
         String IsLastPackageOfSMS = intent.getStringExtra("IsLastPackageOfSMS");
         if (IsLastPackageOfSMS != null) {
             AtCommandLogUtil.logd("ATCMD","AtCMGS: get IsLastPackageOfSMS flag "+IsLastPackageOfSMS);
             isLastPackageOfSMS = IsLastPackageOfSMS.equals("yes");
         }

         AtCommandLogUtil.logd("ATCMD","AtCMGS: isLastPackageOfSMS  is  "+ isLastPackageOfSMS);
         if( isLastPackageOfSMS) {
             //Respond once the last part of the message has been sent.
             if (resultCode != Activity.RESULT_OK) {
                 AtCommandResult result =
                          new AtCommandResult(AtErrorCode.CMS_UNKNOWN);
                 modembase.sendAtCommandResult(result);
                 return;
             }else{
                 int referenceNum = -1;
                 try{
                      // -1 is both the default and the failure marker, so a missing reference
                      // number reports CMS_UNKNOWN instead of "+CMGS: -1".
                      referenceNum = intent.getIntExtra("refNumber",-1);
                      AtCommandLogUtil.logd("ATCMD","AtCMGS: get refNumber "+ referenceNum);
                      if(referenceNum == -1){
                          AtCommandResult result =
                                 new AtCommandResult(AtErrorCode.CMS_UNKNOWN);
                          modembase.sendAtCommandResult(result);
                          return;
                      }
                 }catch (NumberFormatException e){
                      AtCommandLogUtil.loge("ATCMD","AtCMGS: get refNumber NumberFormatException");
                      AtCommandResult result =
                                 new AtCommandResult(AtErrorCode.CMS_UNKNOWN);
                      modembase.sendAtCommandResult(result);
                      return;
                 }
                 AtCommandLogUtil.logd("ATCMD","AtCMGS: get refNumber is: "+ referenceNum);

                 // E.g. refNumber 42 gives the line "+CMGS: 42" followed by OK.
                 AtCommandResult result = new AtCommandResult(AtCommandResult.OK);
                 result.addResponse("+CMGS: "+ referenceNum);
                 modembase.sendAtCommandResult(result);
             }

         }

    }
  }
};

   /**
    * SMS input Finish Broadcast Receiver
    */
   private final BroadcastReceiver mSmsInputIntentReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
       if(!mIstakeOverModemInput) {
       //Not waiting for sms input.
           return;
       }

       // Cleared before anything else so a second ready or cancel broadcast for the same command
       // is ignored; the new value is also written to modembase.io2SmsParser.
       mIstakeOverModemInput = false;

       modembase.io2SmsParser = mIstakeOverModemInput;

       String action = intent.getAction();

       /* Always send new line */
       modembase.sendURC("\r\n");

       AtCommandLogUtil.logd("ATCMD","AtCMGS: Received action:" + action);
       if ("com.mot.atcmd.Sms.MESSAGE_INPUT_READY".equals(action)) {
            String MessageBody = mSmsUtilApi.getInputMessageBody();
            AtCommandLogUtil.logd("ATCMD","AtCMGS: Input is: "+MessageBody);

            try{
                // A format type other than 0 is handled as text input, matching parse, which
                // expects a quoted number for it and a length for 0.
                if(mSmsUtilApi.getSmsFormatType() != 0){
                    //send the text sms
                    int errorCode = mSmsUtilApi.sendTextMessage(modembase, mDestinationAddress, null, MessageBody,"+CMGS");
                    // A return of -1 means the message went out for sending and the answer will
                    // come from mSmsSndIntentReceiver; any other value is reported at once as that
                    // CMS error code.
                    if(errorCode != -1){
                        AtCommandResult result =
                                 new AtCommandResult(AtErrorCode.valueOf(AtErrorCode.ErrorType.CMS_ERROR, errorCode));
                        modembase.sendAtCommandResult(result);
                    }
                    return;
                }else{
                    //remove all separators (\r, \n, space, \t) from input body

                    int i = 0;
                    // i advances only past kept characters, because after a removal the next
                    // character has moved into position i; e.g. "0A 1B\r\n" becomes "0A1B".
                    while (i < MessageBody.length())
                    {
                        if(MessageBody.charAt(i) == '\r'||MessageBody.charAt(i) == '\n'
                            || MessageBody.charAt(i) == ' '||MessageBody.charAt(i) == '\t')
                        {
                          MessageBody= MessageBody.substring(0, i) + MessageBody.substring(i + 1);
                        }
                        else
                        {
                          i++;
                        }
                    }

                    byte pdu[] = mSmsUtilApi.smsPduHexStr2Byte(MessageBody);
                    // pdu[0] is the SMSC information length, so the length given to AT+CMGS covers
                    // only what follows that part; e.g. 20 bytes with pdu[0] = 7 need AT+CMGS=12.
                    // A mismatch, like any RuntimeException in this block, ends in CMS_UNKNOWN.
                    if(mPduLengh != (pdu.length - pdu[0] -1))
                      throw new RuntimeException("pdu format error");
                    int errorCode = mSmsUtilApi.sendPduMessage(modembase, pdu,"+CMGS");

                    if(errorCode != -1){
                        AtCommandResult result =
                                 new AtCommandResult(AtErrorCode.valueOf(AtErrorCode.ErrorType.CMS_ERROR, errorCode));
                        modembase.sendAtCommandResult(result);
                    }//wait for mSmsSndIntentReceiver
                }
            } catch (RuntimeException e) {
               AtCommandResult result =
                                new AtCommandResult(AtErrorCode.CMS_UNKNOWN); //Other Error
               modembase.sendAtCommandResult(result);
               return;
            }

     } else {
          // Any action other than MESSAGE_INPUT_READY, which the filter limits to
          // MESSAGE_INPUT_CANCEL, sends nothing and still ends the command.
          modembase.sendAtCommandResult(new AtCommandResult(AtCommandResult.OK)); // cancelled by ESC
     }
    }
  };

  public AtCMGS(ModemBase mb) {
        super(mb);
        // Accepts a bare number for the PDU length or a quoted number with an optional leading +;
        // parse then narrows this by the current format.
        mArgRegularExpr= "\\d+|\"(\\+)?(\\d+)\"";
  }

  public void handlerDepsChanged() {
      // Runs only once; both receivers accept broadcasts only from senders holding the ATCMD
      // permission.
      if (!mReady) {
          // We are ready  to accept command
          /* MESSAGE INPUT READY*/
          IntentFilter SmsInputfilter = new IntentFilter();
          SmsInputfilter.addAction("com.mot.atcmd.Sms.MESSAGE_INPUT_READY");
          SmsInputfilter.addAction("com.mot.atcmd.Sms.MESSAGE_INPUT_CANCEL");
          modembase.appcontext.registerReceiver(mSmsInputIntentReceiver, SmsInputfilter,
                  "com.motorola.atcmd.permission.ATCMD", null);

          IntentFilter SmsSndfilter = new IntentFilter();
          SmsSndfilter.addAction("com.mot.atcmd.Sms.MESSAGE_SENT");
          SmsSndfilter.addAction("com.mot.atcmd.Sms.MESSAGE_STATUS_RECEIVED");
          try {
              // With a data type in the filter, only sent reports whose data type matches are
              // delivered to mSmsSndIntentReceiver.
              SmsSndfilter.addDataType("vnd.android.cursor.item/sms");
          } catch (IntentFilter.MalformedMimeTypeException e) {
              e.printStackTrace();
          }
          modembase.appcontext.registerReceiver(mSmsSndIntentReceiver, SmsSndfilter,
                  "com.motorola.atcmd.permission.ATCMD", null);

          modembase.getAtParser().register("+CMGS", this);
          mReady = true;
      }
  }

  /**
   * Returns false when the argument does not fit the current format; on success it stores
   * mPduLengh or mDestinationAddress for the input receiver.
   */
  private boolean parse(Object [] args){

      if(mSmsUtilApi.getSmsFormatType() == 0) {
          // At most nine digits, so parseInt cannot overflow: 999999999 is below
          // Integer.MAX_VALUE.
          if (!args[0].toString().matches("\\d{1,9}"))
              return false;
          mPduLengh = Integer.parseInt(args[0].toString());
      }
      else{
          if (!args[0].toString().matches("\"(\\+)?(\\d+)\""))
              return false;
         mDestinationAddress = args[0].toString().substring(1, args[0].toString().length()-1);
      }

      return true;
  }

  /**
 *
 * Called when we receive a AT+CMGS= command
 * In this method, we receive <destinationNo> or the pdu length
 */
  public AtCommandResult handleSetCommand(Object [] args) {
      AtCommandResult result;
      if (!parse(args)) {
          /* Paramter Error */
          result = new AtCommandResult(AtErrorCode.CMS_UNKNOWN);
      } else {
          //Parameter received, wait sms input body
          mIstakeOverModemInput = true;
          // The body buffer is cleared before the prompt so the input receiver reads only what is
          // typed after this command.
          mSmsUtilApi.initInputMessageBody();
          modembase.io2SmsParser = mIstakeOverModemInput;

          modembase.sendURC("\r\n> ");
          AtCommandLogUtil.logd("ATCMD","AtCMGS: wait sms input");

          // ASYNC leaves the command open; the final result is sent later by one of the receivers
          // through modembase.sendAtCommandResult.
          result = new AtCommandResult(AtCommandResult.ASYNC);
      }
      return result;
  }

  @Override
  public void cleanUp() {
      // Unregisters only when handlerDepsChanged registered the receivers, since unregistering an
      // unknown receiver throws IllegalArgumentException.
      if (mReady) {
          modembase.appcontext.unregisterReceiver(mSmsInputIntentReceiver);
          modembase.appcontext.unregisterReceiver(mSmsSndIntentReceiver);
      }
  }
}
