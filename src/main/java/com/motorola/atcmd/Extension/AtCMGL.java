/*
 * Answers the +CMGL command by listing stored SMS messages that match a requested status. Messages
 * come from the phone store when the preferred storage name is "ME" and from the ICC otherwise. A
 * set command is first parsed into a SmsStatus according to the current message format held by the
 * shared AtSmsUtil singleton, so numeric stats are accepted only in PDU mode and quoted ones only
 * in TEXT mode. formatResponse then walks the fetched list, derives each entry's label, marks
 * entries reported as REC UNREAD as read, and appends one PDU or TEXT line per message. The test
 * command reports the stat values allowed in the current format.
 */
package com.motorola.atcmd.Extension;

import android.content.ContentValues;
import android.telephony.SmsManager;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.AtErrorCode;
import com.motorola.atcmd.base.AtSmsUtil;
import com.motorola.atcmd.base.ModemBase;

import java.util.ArrayList;

/**
 * This class implements functionality of +CMGL command.<br>
 *<ul><b>"+" Specification</b>
 *<li><b>Command: </b> List SMS Messages from Preferred Store</li>
 *<li><b>Syntax: </b> +CMGL= [stat]</li>
 * <Li><b>Parameter:</b> <ul>
 *<Li>--TEXT: --PDU:   --Info:<br>
 *"REC UNREAD" 0 received unread messages (i.e.new message) <br>
 *"REC READ" 1 received read messages <br>
 *"STO UNSENT" 2 stored unsent messages <br>
 *"STO SENT" 3 stored sent messages <br>
 *"ALL" 4 all messages <br>
 *</ul></li>
 *<li>Response syntax: <br>
 * PDU mode: +CMGL: &lt;index&gt;,&lt;stat&gt;,,&lt;length&gt;&lt;cr&gt;&lt;lf&gt;&lt;pdu&gt; [...]<br>
 * TEXT mode: +CMGL: &lt;index&gt;,&lt;stat&gt;,&lt;oa/da&gt;,,[,&lt;tooa/toda&gt;,&lt;length&gt;]&lt;cr&gt;&lt;lf&gt;&lt;data&gt; [...]<br>
 * Last: OK<br>
 * Error: +CMS ERROR: &lt;err&gt; <br>
 *<li>Reference: <b>GSM07.05</b> </li></ul>
 * <b> NOTE:</b>
 * 1. Messages with status "REC UNREAD" are marked as read in the storage after they have been listed.
 *
 */
public class AtCMGL extends AtCommandHandler {

    /**
     * Shared AtSmsUtil singleton that supplies the current format (0 PDU, 1 TEXT) and CSDH mode
     * and performs every storage read and update used here.
     */
    private AtSmsUtil mAtSmsUtilApi;

    /**
     * Constructor
     * @param modembase
     */
    public AtCMGL(ModemBase modembase) {
        super(modembase);

        // Admits both the numeric PDU stats and the quoted TEXT stats; parse later rejects
        // whichever form does not suit the current format.
        mArgRegularExpr = "0|1|2|3|4|\"REC UNREAD\"|\"REC READ\"|\"STO UNSENT\"|\"STO SENT\"|\"ALL\"";
        modembase.getAtParser().register("+CMGL", this);
        mAtSmsUtilApi = AtSmsUtil.getInstance();
    }

    /**
     * Keeps a numeric stat (0 to 4, or -1 when unknown) and its quoted TEXT label in step, since
     * either setter updates both; an unrecognised input leaves the number at -1 and the label
     * "UNKNOW", so set(7) gives -1 while setting the quoted ALL label gives 4.
     */
    private static class SmsStatus{
        private int mStatus;
        private String mStatus_Description;
        SmsStatus(){
            mStatus = -1;
            // toString(-1) falls to its default branch, so a new status starts at -1 with the
            // "UNKNOW" label.
            mStatus_Description = toString(mStatus);
        }
        int getIntValue(){
            return mStatus;
        }
        void set(int value){
            mStatus = value;
            mStatus_Description = toString(mStatus);
        }
        void set(String str){
            mStatus_Description = str;
            mStatus = toIntValue(mStatus_Description);
        }
        /**
         * Matching is exact and includes the surrounding quotes, so REC READ without quotes maps
         * to -1; on no match the raw string that set stored is replaced by "UNKNOW".
         */
        private int toIntValue(String str){
            int IntStatus = -1;

            if(str.equals("\"REC UNREAD\"")){
                IntStatus = 0;
            }else if(str.equals("\"REC READ\"")){
                IntStatus = 1;
            }else if(str.equals("\"STO UNSENT\"")){
                IntStatus = 2;
            }else if(str.equals("\"STO SENT\"")){
                IntStatus = 3;
            }else if(str.equals("\"ALL\"")){
                IntStatus = 4;
            }
            else{
                mStatus_Description = "\"UNKNOW\"";
            }
            return IntStatus;
        }
        /**
         * Besides returning the label, the default branch resets mStatus to -1, so set(9) leaves
         * the status at -1 rather than 9.
         */
        private String toString(int value){
            String StrStatus = "\"UNKNOW\"";
            switch(value){
            case 0:
                StrStatus = "\"REC UNREAD\"";
                break;
            case 1:
                StrStatus = "\"REC READ\"";
                break;
            case 2:
                StrStatus = "\"STO UNSENT\"";
                break;
            case 3:
                StrStatus = "\"STO SENT\"";
                break;
            case 4:
                StrStatus = "\"ALL\"";
                break;
            default:
                StrStatus = "\"UNKNOW\"";
                mStatus = -1;
                break;
            }
            return StrStatus;
        }
    }

    /** The PDU mode <stat> (0 to 4) of a quoted text mode status. */
    private static int toPduStatus(String statusString) {
        // Round trip through SmsStatus: the quoted STO SENT label gives 3, the quoted REC UNREAD
        // label gives 0, and an unknown label gives -1.
        SmsStatus status = new SmsStatus();
        status.set(statusString);
        return status.getIntValue();
    }

    /**
     * AtCommandHandler +CMGL: parse
     * @param args
     * @return out_status
     */
    private SmsStatus parse (Object[] args) {
        // Status stays -1 when the argument's form does not suit the current format, such as 2 in
        // TEXT mode or the quoted ALL in PDU mode, and handleSetCommand then answers CMS_UNKNOWN.
        SmsStatus Status= new SmsStatus();
        switch (mAtSmsUtilApi.getSmsFormatType()) {
            case 0: // PDU mode
                if(args[0].toString().matches("0|1|2|3|4")) {
                    Status.set(Integer.parseInt(args[0].toString()));
                }
                break;
            case 1: // TEXT mode
                if(args[0].toString().matches("\"REC UNREAD\"|\"REC READ\"|\"STO UNSENT\"|\"STO SENT\"|\"ALL\"")) {
                    Status.set(args[0].toString());
                }
                break;
            default:
                break;
        }
        return Status;
    }

    @Override
    public AtCommandResult handleSetCommand(Object[] args) {
        AtCommandResult result;
        SmsStatus Status = parse(args);
        // A null storage name ends the command with CMS_UNKNOWN; otherwise only the exact quoted
        // "ME" selects the phone store in formatResponse.
        String mem1 = mAtSmsUtilApi.getSmsMessageStorageName(1);
        // for check the preferred message storage.
        if(mem1 == null){
            result = new AtCommandResult(AtErrorCode.CMS_UNKNOWN);
            return result;
        }
        // Each case passes the fixed quoted label for its stat; for ALL the label is null because
        // formatResponse assigns one per message.
        switch (Status.getIntValue()) {

            case 0: // the status of SMS message is "REC_UNREAD"
                result = formatResponse(mAtSmsUtilApi.getSmsFormatType(), mem1, 0, "\"REC UNREAD\"");
                break;
            case 1: // the status of SMS message is "REC_READ"
                result = formatResponse(mAtSmsUtilApi.getSmsFormatType(), mem1, 1, "\"REC READ\"");
                break;
            case 2: // the status of SMS message is "STO_UNSENT"
                result = formatResponse(mAtSmsUtilApi.getSmsFormatType(), mem1, 2, "\"STO UNSENT\"");
                break;
            case 3: // the status of SMS message is "STO_SENT"
                result = formatResponse(mAtSmsUtilApi.getSmsFormatType(), mem1, 3, "\"STO SENT\"");
                break;
            case 4: // All the SMS messages
                result = formatResponse(mAtSmsUtilApi.getSmsFormatType(), mem1, 4, null);
                break;
            default:
                result = new AtCommandResult(AtErrorCode.CMS_UNKNOWN);
                break;
        }
        return result;
    }

    /**
     * Build the list response from the preferred storage (ME or SM) in PDU or TEXT mode.
     */
    private AtCommandResult formatResponse(int smsFormatType, String mem1, int messageStatus, String messageStatusString) {
        // Starts as OK and gains one response line per listed message, so a null or empty list
        // yields a bare OK.
        AtCommandResult result = new AtCommandResult(AtCommandResult.OK);
        if(mem1.equals("\"ME\"")){
            // The requested stat is passed to the fetch; for stats 1 to 3 the loop keeps the
            // passed label for every entry, and only ALL derives a label per message.
            ArrayList <AtSmsUtil.SmsMessageOnME> SmsList = mAtSmsUtilApi.getAllMessagesFromME(modembase, messageStatus);
            if(SmsList != null){
                for(int i=0; i< SmsList.size(); i++){
                    // An entry counts as REC UNREAD when stat 0 was requested, or, for ALL, when
                    // it is received (type 1) with read 0; its read flag is set to 1 in the store
                    // before its line is built.
                    if((messageStatus == 0) || ((messageStatus == 4) && SmsList.get(i).type == 1 && SmsList.get(i).read == 0)){
                        messageStatusString = "\"REC UNREAD\"";
                        // Modify the read status of the message.
                        ContentValues values = new ContentValues();
                        values.put("read", 1);
                        mAtSmsUtilApi.updateSmsOnME(modembase, SmsList.get(i).id, values);
                    }
                    else{
                        // For ALL, type 1 with read 1 is REC READ, type 2 is STO SENT, and any
                        // other type is STO UNSENT.
                        if(messageStatus == 4){
                            if(SmsList.get(i).type == 1 &&
                               SmsList.get(i).read == 1){
                                messageStatusString = "\"REC READ\"";
                            }
                            else if(SmsList.get(i).type == 2){
                                messageStatusString = "\"STO SENT\"";
                            }
                            else{
                                messageStatusString = "\"STO UNSENT\"";
                            }

                        }
                    }

                    // PDU line example: message id 5 labelled REC READ with an encoded length of
                    // 20 gives "+CMGL: 5,1,,20", then CRLF and the PDU as hex.
                    if(smsFormatType == 0){
                        byte[] pdu = SmsList.get(i).getEncodePdu(modembase);
                        String pduHexStr = mAtSmsUtilApi.smsPdubyte2HexStr(pdu);
                        result.addResponse("+CMGL: " + ( SmsList.get(i).id )
                                                + "," + ( toPduStatus(messageStatusString) ) + ",," + ( SmsList.get(i).getEncodeMessagePduLength(modembase) ) + "\r\n"
                                                + ( pduHexStr ) + "\r\n");
                    }
                    else {
                        // CSDH mode 0 gives the short header ending in two commas; any other mode
                        // appends the address type and the body length in characters.
                        if (mAtSmsUtilApi.getCsdhShowMode() == 0) {
                            result.addResponse("+CMGL: " + ( SmsList.get(i).id )
                                                + "," + ( messageStatusString ) + ",\"" + ( SmsList.get(i).address ) + "\",,"
                                                + "\r\n" + ( SmsList.get(i).body ) + "\r\n");
                        }
                        else {
                            result.addResponse("+CMGL: " + ( SmsList.get(i).id )
                                                + "," + ( messageStatusString ) + ",\"" + ( SmsList.get(i).address ) + "\",,,"
                                                + ( mAtSmsUtilApi.getAddressType(modembase, "+CMGL", SmsList.get(i).address) ) + ","
                                                + ( SmsList.get(i).body.length() ) + "\r\n"
                                                + ( SmsList.get(i).body ) + "\r\n");
                        }
                    }
                }
            }
        } else {
            // For every storage name other than "ME", messages come from the ICC and are
            // identified by index_on_icc instead of id.
            ArrayList <AtSmsUtil.SmsMessageOnSM> SmsList = mAtSmsUtilApi.getAllMessagesFromSM(modembase, messageStatus);
            if(SmsList != null){

                for(int i=0; i< SmsList.size(); i++){
                    // On the ICC the unread test uses STATUS_ON_ICC_UNREAD, and the entry is set
                    // to STATUS_ON_ICC_READ before its line is added.
                    if((messageStatus == 0) || ((messageStatus == 4) && SmsList.get(i).status == SmsManager.STATUS_ON_ICC_UNREAD)){
                        // Mark the unread message as read on the ICC.
                        ContentValues values = new ContentValues();
                        values.put("status", SmsManager.STATUS_ON_ICC_READ);
                        mAtSmsUtilApi.updateSmsOnSM(modembase, SmsList.get(i).index_on_icc, values);
                        messageStatusString = "\"REC UNREAD\"";
                    } else {
                        if(messageStatus == 4){
                            switch(SmsList.get(i).status){
                            case SmsManager.STATUS_ON_ICC_READ:
                                messageStatusString = "\"REC READ\"";
                                break;
                            case SmsManager.STATUS_ON_ICC_UNSENT:
                                messageStatusString = "\"STO UNSENT\"";
                                break;
                            case SmsManager.STATUS_ON_ICC_SENT:
                                messageStatusString = "\"STO SENT\"";
                                break;
                            default:
                                // An ICC status other than read, unsent or sent during ALL ends
                                // the command with ERROR, dropping any lines already added.
                                result = new AtCommandResult(AtCommandResult.ERROR);
                                return result;
                            }
                        }
                    }

                    // Same PDU and TEXT layouts as the phone-store branch, keyed by the ICC index.
                    if(smsFormatType == 0) {
                        byte[] pdu = SmsList.get(i).getEncodePdu(modembase);
                        String pduHexStr = mAtSmsUtilApi.smsPdubyte2HexStr(pdu);
                        result.addResponse("+CMGL: " + ( SmsList.get(i).index_on_icc )
                                                + "," + ( toPduStatus(messageStatusString) ) + ",," + ( SmsList.get(i).getEncodeMessagePduLength(modembase) ) + "\r\n"
                                                + ( pduHexStr ) + "\r\n");
                    }
                    else {
                        if (mAtSmsUtilApi.getCsdhShowMode() == 0) {
                            result.addResponse("+CMGL: " + ( SmsList.get(i).index_on_icc )
                                                + "," + ( messageStatusString ) + ",\"" + ( SmsList.get(i).address ) + "\",,"
                                                + "\r\n" + ( SmsList.get(i).body ) + "\r\n");
                        }
                        else {
                            result.addResponse("+CMGL: " + ( SmsList.get(i).index_on_icc )
                                                + "," + ( messageStatusString ) + ",\"" + ( SmsList.get(i).address ) + "\",,,"
                                                + ( mAtSmsUtilApi.getAddressType(modembase, "+CMGL", SmsList.get(i).address) ) + ","
                                                + ( SmsList.get(i).body.length() ) + "\r\n"
                                                + ( SmsList.get(i).body ) + "\r\n");
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Format 0 lists the numeric stats and format 1 the quoted ones; any other format value adds
     * an ERROR result to the OK result.
     */
    @Override
    public AtCommandResult handleTestCommand() {
        AtCommandResult result = new AtCommandResult(AtCommandResult.OK);
        switch (mAtSmsUtilApi.getSmsFormatType()) {
            case 0:
                result.addResponse("+CMGL: "
                        + "(0,1,2,3,4)");
                break;
            case 1:
                result.addResponse("+CMGL: "
                        + "(\"REC UNREAD\",\"REC READ\",\"STO UNSENT\",\"STO SENT\",\"ALL\")");
                break;
            default:
                result.addResult(new AtCommandResult(AtCommandResult.ERROR));
        }
        return result;
    }
}
