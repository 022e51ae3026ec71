/*
 * Implements AT+CMGW, storing a message instead of sending it, in two steps: handleSetCommand
 * validates the argument, keeps the PDU length or destination, raises mIstakeOverModemInput and
 * returns ASYNC after the "> " prompt. mSmsInputIntentReceiver then takes the body collected by
 * AtSmsUtil, picks the store from getSmsMessageStorageName(2) and the input format from
 * getSmsFormatType, and saves the message on ME or on the SIM. Every path ends the command from
 * that receiver, with "+CMGW: <index>" and OK or with CMS_UNKNOWN. handlerDepsChanged must run
 * first to register the receiver and the +CMGW parser entry.
 */
package com.motorola.atcmd.Extension;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SqliteWrapper;

import com.android.internal.telephony.gsm.SmsMessage;
import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandHandlerExtApi;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.AtErrorCode;
import com.motorola.atcmd.base.AtSmsUtil;
import com.motorola.atcmd.base.ModemBase;

/**
 * Handler for AT+CMGW (write sms message to memory), see 3GPP TS 27.005.
 * <p>
 * After AT+CMGW the handler waits for the message input and answers with +CMGW: <index>.
 *
 * AT+CMGW=<oa/da><CR>
 * > <text><ctrl-Z>
 *
 * +CMGW: <index>
 */
public class AtCMGW extends AtCommandHandler implements AtCommandHandlerExtApi {
    /**
     * Set after the one-time registration in handlerDepsChanged; cleanUp unregisters only when it
     * is true.
     */
    private boolean mReady = false;
    /**
     * True between an accepted AT+CMGW= and the next input broadcast; broadcasts arriving while it
     * is false are ignored.
     */
    private boolean mIstakeOverModemInput = false;
    private AtSmsUtil mSmsUtilApi = AtSmsUtil.getInstance();
    /**
     * PDU-mode length from AT+CMGW=<length>; both PDU branches compare it with the converted PDU.
     */
    private int mPduLengh;
    /**
     * Text-mode address without quotes; the PDU branches do not use it and store the recipient
     * address decoded from the PDU instead.
     */
    private String mDestinationAddress;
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

       // Cleared first so only one result is sent per command; the new value is copied to
       // modembase.io2SmsParser.
       mIstakeOverModemInput = false;
       modembase.io2SmsParser = mIstakeOverModemInput;

       String action = intent.getAction();

       AtCommandLogUtil.logd("ATCMD","AtCMGW: Received action:" + action);
       /* Always send new line */
       modembase.sendURC("\r\n");
       if ("com.mot.atcmd.Sms.MESSAGE_INPUT_READY".equals(action)) {
           String MessageBody = mSmsUtilApi.getInputMessageBody();
           AtCommandLogUtil.logd("ATCMD","AtCMGW: Input is: "+MessageBody);

           // Get the storage
           String  memory = mSmsUtilApi.getSmsMessageStorageName(2);
           // A null storage name ends the command with CMS_UNKNOWN before anything is parsed or
           // saved.
           if(memory == null) {
               //There is no storage in use
               AtCommandResult result =
               new AtCommandResult(AtErrorCode.CMS_UNKNOWN);
               modembase.sendAtCommandResult(result);
               return ;
           }

           int msgIdentity;
           try{
               // The name is compared with its quotes, so only exactly "\"ME\"" selects the phone
               // store; every other name goes to the SIM branch and saveTextSmsMessageOnSM.
               if(memory.equals("\"ME\"")){
                   // save the message in ME memory
                   if(mSmsUtilApi.getSmsFormatType() != 0){
                       long timestamp = System.currentTimeMillis();
                       //save the text sms
                       msgIdentity = mSmsUtilApi.saveTextSmsMessageOnME(modembase, mDestinationAddress, MessageBody, timestamp);
                       if (msgIdentity < 0) {
                           AtCommandResult result =
                                 new AtCommandResult(AtErrorCode.CMS_UNKNOWN);//other error
                           modembase.sendAtCommandResult(result);
                           return;
                       }
                   }else {
                       //remove all separators (\r, \n, space, \t) from input body
                       int i = 0;

                       // A removal leaves i in place so the character shifted into that position
                       // is checked too; e.g. "11 00\t" becomes "1100".
                       while (i < MessageBody.length()){
                         if(MessageBody.charAt(i) == '\r'||MessageBody.charAt(i) == '\n'
                            || MessageBody.charAt(i) == ' '||MessageBody.charAt(i) == '\t')
                             MessageBody= MessageBody.substring(0, i) + MessageBody.substring(i + 1);
                         else
                             i++;
                       }

                       byte pdu[]= mSmsUtilApi.smsPduHexStr2Byte(MessageBody);

                       // pdu[0] is the SMSC length, so the count given to AT+CMGW leaves out that
                       // byte and the SMSC bytes: a 25-byte PDU starting with 0 needs AT+CMGW=24.
                       if((mPduLengh != (pdu.length - pdu[0] -1))){
                           throw new RuntimeException("pdu format error");
                       }

                       // The PDU is decoded rather than stored as given: the recipient address and
                       // display text come from it, and a null decode or null field is reported as
                       // CMS_UNKNOWN through the RuntimeException handler.
                       SmsMessage pduMessage = SmsMessage.createFromPdu(pdu);
                       if(pduMessage == null)
                           throw new RuntimeException("pdu format error");

                       String dsAddress = pduMessage.getRecipientAddress();
                       String MessageText = pduMessage.getDisplayMessageBody();
                       long timestamp = System.currentTimeMillis(); // a SUBMIT PDU carries no time stamp

                       if((dsAddress == null) || (MessageText == null))
                         throw new RuntimeException("pdu format error");

                       msgIdentity = mSmsUtilApi.saveTextSmsMessageOnME(modembase, dsAddress, MessageText, timestamp);
                       if (msgIdentity < 0) {
                           AtCommandResult result =
                                 new AtCommandResult(AtErrorCode.CMS_UNKNOWN);//other error
                           modembase.sendAtCommandResult(result);
                           return;
                       }
                   }
               } else {
                   // save the message on the SIM
                   if(mSmsUtilApi.getSmsFormatType() == 0){
                       //remove all separators (\r, \n, space, \t) from input body
                       int i = 0;

                       while (i < MessageBody.length()){
                         if(MessageBody.charAt(i) == '\r'||MessageBody.charAt(i) == '\n'
                            || MessageBody.charAt(i) == ' '||MessageBody.charAt(i) == '\t')
                             MessageBody= MessageBody.substring(0, i) + MessageBody.substring(i + 1);
                         else
                             i++;
                       }

                       byte pdu[]= mSmsUtilApi.smsPduHexStr2Byte(MessageBody);

                       if((mPduLengh != (pdu.length - pdu[0] -1))){
                           throw new RuntimeException("pdu format error");
                       }

                       SmsMessage pduMessage = SmsMessage.createFromPdu(pdu);
                       if(pduMessage == null)
                           throw new RuntimeException("pdu format error");

                       String dsAddress = pduMessage.getRecipientAddress();
                       String MessageText = pduMessage.getDisplayMessageBody();
                       long timestamp = System.currentTimeMillis(); // a SUBMIT PDU carries no time stamp

                       if((dsAddress == null) || (MessageText == null))
                         throw new RuntimeException("pdu format error");

                       msgIdentity = mSmsUtilApi.saveTextSmsMessageOnSM(modembase, dsAddress, MessageText, timestamp);
                       if (msgIdentity < 0) {
                           AtCommandResult result =
                                 new AtCommandResult(AtErrorCode.CMS_UNKNOWN);//Other Error
                           modembase.sendAtCommandResult(result);
                           return;
                       }
                   }else {
                       long timestamp = System.currentTimeMillis();

                       // Text input for the SIM is first encoded as an SMS-SUBMIT PDU with no
                       // service centre address and no status report request.
                       SmsMessage.SubmitPdu pdu = SmsMessage.getSubmitPdu(null, mDestinationAddress, MessageBody,false);
                       if(pdu == null)
                         {
                           AtCommandResult result =
                                 new AtCommandResult(AtErrorCode.CMS_UNKNOWN);//Other Error
                           modembase.sendAtCommandResult(result);
                           return;
                         }
                       byte mPdu[] = null;
                       if (pdu.encodedMessage != null) {
                           // Builds the full PDU from its two parts: an 8-byte encodedScAddress
                           // and a 20-byte encodedMessage give 28 bytes; without an SMSC address a
                           // single zero length byte is put in front, giving 21.
                           if (pdu.encodedScAddress != null) {
                               /* SMSC address followed by the SMS-SUBMIT TPDU */
                               int destPos = 0;
                               mPdu = new byte[pdu.encodedScAddress.length +
                                                pdu.encodedMessage.length];
                               for (int i = 0; i < pdu.encodedScAddress.length; i++)
                                   mPdu[destPos++] = pdu.encodedScAddress[i];
                               for (int i = 0; i < pdu.encodedMessage.length; i++)
                                   mPdu[destPos++] = pdu.encodedMessage[i];
                           } else {
                               /* zero SMSC length byte followed by the SMS-SUBMIT TPDU */
                               int destPos = 0;
                               mPdu = new byte[1 + pdu.encodedMessage.length];
                               for (int i = 0; i < 1; i++)
                                   mPdu[destPos++] = 0;//no SMS Servie center address

                               for (int i = 0; i < pdu.encodedMessage.length; i++)
                                   mPdu[destPos++] = pdu.encodedMessage[i];
                           }
                       }

                   // mPdu is still null only when encodedMessage was null, which is reported as
                   // CMS_UNKNOWN.
                   if(mPdu == null)
                       throw new RuntimeException("pdu format error");
                       // The built PDU is decoded again and its display body is what gets stored,
                       // together with mDestinationAddress as given to the command.
                       SmsMessage pduMessage = SmsMessage.createFromPdu(mPdu);
                       if(pduMessage == null)
                           throw new RuntimeException("pdu format error");
                       String MessageText = pduMessage.getDisplayMessageBody();

                       msgIdentity = mSmsUtilApi.saveTextSmsMessageOnSM(modembase, mDestinationAddress, MessageText, timestamp);
                       if (msgIdentity < 0) {
                           AtCommandResult result =
                                 new AtCommandResult(AtErrorCode.CMS_UNKNOWN);//Other Error
                           modembase.sendAtCommandResult(result);
                           return;
                       }
                   }
               }
             } catch (SQLiteException e) {
                  // The exception is handed to SqliteWrapper.checkSQLiteException first; if that
                  // returns, the command still ends with CMS_UNKNOWN.
                  SqliteWrapper.checkSQLiteException(modembase.appcontext, e);

                    AtCommandResult result =
                                 new AtCommandResult(AtErrorCode.CMS_UNKNOWN); //Other Error
                  modembase.sendAtCommandResult(result);
                  return;
             } catch (RuntimeException e){
                  // Covers the thrown PDU format checks and any other runtime failure in the save
                  // paths.
                  AtCommandResult result =
                                 new AtCommandResult(AtErrorCode.CMS_UNKNOWN); //Other Error
                  modembase.sendAtCommandResult(result);
                  return;
             }

           // Reached only after a save returned a non-negative index; e.g. index 3 gives "+CMGW:
           // 3" then OK.
           AtCommandResult result = new AtCommandResult(AtCommandResult.OK);
           result.addResponse("+CMGW: "+ msgIdentity);
           modembase.sendAtCommandResult(result);
       } else {
           // On cancel nothing is stored and no index is returned.
           modembase.sendAtCommandResult(new AtCommandResult(AtCommandResult.OK)); // cancelled by ESC
       }
     }
  };


    public AtCMGW(ModemBase mb) {
        super(mb);
        // parse reads only args[0], which in text mode must be a quoted number with an optional +;
        // the 129 or 145 type matched here is not read by parse.
        mArgRegularExpr="\\d+|\"\\d+\"|\"(\\+)(\\d+)\"|\"\\d+\",129|\"(\\+)(\\d+)\",145"; //also accepts the type of address
    }

    /**
     * Registers the input receiver and the +CMGW handler once.
     */
    public void handlerDepsChanged() {
        // One-time registration; the input receiver accepts broadcasts only from senders holding
        // the ATCMD permission.
        if (!mReady) {
            // We are ready  to accept command

            IntentFilter SmsInputfilter = new IntentFilter();
            SmsInputfilter.addAction("com.mot.atcmd.Sms.MESSAGE_INPUT_READY");
            SmsInputfilter.addAction("com.mot.atcmd.Sms.MESSAGE_INPUT_CANCEL");
            modembase.appcontext.registerReceiver(mSmsInputIntentReceiver, SmsInputfilter,
                    "com.motorola.atcmd.permission.ATCMD", null);

            modembase.getAtParser().register("+CMGW", this);
            mReady = true;
        }
    }

    /**
     * Returns false when the argument does not suit the current format, otherwise stores mPduLengh
     * or mDestinationAddress for the input receiver.
     */
    private boolean parse(Object [] args){

      if(mSmsUtilApi.getSmsFormatType() == 0) {
          // Up to nine digits, so the parseInt below stays under Integer.MAX_VALUE.
          if (!args[0].toString().matches("\\d{1,9}"))
              return false;
          mPduLengh = Integer.parseInt(args[0].toString());
      }
      else{
          if (!args[0].toString().matches("\"\\d+\""+"|"+"\"(\\+)(\\d+)\""))
              return false;
         // Drops the first and last characters, the quotes: "\"+4412\"" becomes "+4412".
         mDestinationAddress = args[0].toString().substring(1, args[0].toString().length()-1);
      }

      return true;
  }

    /**
     * Called when we receive a AT+CMGW= command
     * In this method, we receive <oa/da><CR> <text>|<pdu><ctrl-Z>
     */
    public AtCommandResult handleSetCommand(Object [] args) {
        AtCommandResult result;
        if (!parse(args)) {
            /* Paramter Error */
           result = new AtCommandResult(AtErrorCode.CMS_UNKNOWN);
        } else {
            mIstakeOverModemInput = true;
            // Clears the body buffer before prompting so earlier input is not saved with this
            // message.
            mSmsUtilApi.initInputMessageBody();
            modembase.io2SmsParser = mIstakeOverModemInput;

            modembase.sendURC("\r\n> ");

            // ASYNC keeps the command open until mSmsInputIntentReceiver sends the result.
            result = new AtCommandResult(AtCommandResult.ASYNC);
        }

        return result;
    }

   /**
    * Unregisters the input receiver registered by this handler.
    */
    @Override
    public void cleanUp() {
        // Skipped when nothing was registered, since unregistering an unknown receiver throws
        // IllegalArgumentException.
        if (mReady) {
            modembase.appcontext.unregisterReceiver(mSmsInputIntentReceiver);
        }
    }
}
