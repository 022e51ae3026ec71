/*
 * Answers the +CMGR command by reading one stored SMS message at a given index and returning its
 * status, header and body in PDU or TEXT form. handleSetCommand parses the index, looks up the
 * storage name from the shared AtSmsUtil singleton, then reads from the phone store when the name
 * is "ME" and from the ICC otherwise. Reading a received unread message marks it read in that
 * storage before the response is built. A read call returns -1 on success; any other value is
 * returned as a CMS error code.
 */
package com.motorola.atcmd.Extension;

import android.content.ContentValues;
import android.telephony.SmsManager;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.AtErrorCode;
import com.motorola.atcmd.base.AtSmsUtil;
import com.motorola.atcmd.base.ModemBase;

public class AtCMGR extends AtCommandHandler{

    /**
     * Holds the index parsed by the latest set command; it is used for both the read and the
     * read-flag update of that same call.
     */
    private int index;
    private AtSmsUtil mSmsUtilApi;

    /**
     * Constructor
     * @param modembase
     */
    public AtCMGR(ModemBase modembase) {
        super(modembase);

        // Digits only; a value above 2147483647, such as 99999999999, is an invalid index.
        mArgRegularExpr = "\\d+";

        modembase.getAtParser().register("+CMGR", this);
        mSmsUtilApi = AtSmsUtil.getInstance();
    }

    /**
     * Transfer the int type to String type for the status of the message
     */
    private String statusToString(int status){
        // Returns the TEXT label without quotes because the caller adds them; stat 2 gives STO
        // UNSENT, and any value outside 0 to 3 gives null.
        String Status_String = null;
        switch (status) {
            case 0: // the status of SMS message is "REC_UNREAD"
                Status_String = "REC UNREAD";
                break;
            case 1: // the status of SMS message is "REC_READ"
                Status_String = "REC READ";
                break;
            case 2: // the status of SMS message is "STO_UNSENT"
                Status_String = "STO UNSENT";
                break;
            case 3: // the status of SMS message is "STO_SENT"
                Status_String = "STO SENT";
                break;
            default:
                break;
        }
        return Status_String;
    }

    @Override
    public AtCommandResult handleSetCommand(Object[] args) {
        AtCommandResult result;
        try {
            // Overflow is the only parse failure left after the digits-only pattern, and it maps
            // to CMS error 321 before any storage is touched.
            index = Integer.parseInt(args[0].toString());
        } catch (NumberFormatException e) {
            return new AtCommandResult(AtErrorCode.valueOf(AtErrorCode.ErrorType.CMS_ERROR, 321));
        }
        String mem1 = mSmsUtilApi.getSmsMessageStorageName(1);
        // for check the preferred message storage.
        if(mem1 == null){
            result = new AtCommandResult(AtErrorCode.CMS_UNKNOWN);
            return result;
        }
        // if the preferred message storage is "ME".
        if(mem1.equals("\"ME\"")) {
            AtSmsUtil.SmsMessageOnME message = new AtSmsUtil.SmsMessageOnME();
            // The read fills the passed message object and returns -1 on success; any other value
            // is reported at once as a CMS error with that code.
            int error =  mSmsUtilApi.readMessageFromME(modembase, index, message);
            if(-1 == error){
                result = new AtCommandResult(AtCommandResult.OK);
            } else {
                result = new AtCommandResult(AtErrorCode.valueOf(AtErrorCode.ErrorType.CMS_ERROR, error));
                return result;
            }
            // Format 0 builds the PDU response; every other format value falls to the TEXT branch.
            switch (mSmsUtilApi.getSmsFormatType()){
                case 0: // PDU mode
                    byte [] pdu = message.getEncodePdu(modembase);
                    String pduHexStr = mSmsUtilApi.smsPdubyte2HexStr(pdu);
                    int stat;
                    // The PDU stat comes from type and read: type 1 with read 0 gives 0 and sets
                    // read to 1 in the store, type 1 with read 1 gives 1, type 2 gives 3, and
                    // anything else gives 2.
                    if(message.type == 1){
                        if(message.read == 0){
                            stat = 0;
                            // Modify the read status of the message.
                            ContentValues values = new ContentValues();
                            values.put("read", 1);
                            mSmsUtilApi.updateSmsOnME(modembase, index, values);
                        }
                        else{
                            stat = 1;
                        }
                    }
                    else{
                        if(message.type == 2){
                            stat = 3;
                        }
                        else{
                            stat = 2;
                        }
                    }
                    // Example: an unread received message with encoded length 23 yields "+CMGR:
                    // 0,,23", CRLF, then the PDU in hex.
                    result.addResponse("+CMGR: "
                            + stat + ",,"
                            + ( message.getEncodeMessagePduLength(modembase) ) + "\r\n"
                            + ( pduHexStr ) + "\r\n");
                    break;
                //For Text mode
                default:

                    // if the status of the SMS message is "rec unread", change the status to "rec read".
                    if (message.type == 1) {
                        // Received messages carry a timestamp formatted by timeStampFormat; an
                        // unread one is marked read before its line is built, yet is still
                        // reported as REC UNREAD.
                        String statusString;
                        if (message.read == 0) {
                            statusString = "REC UNREAD";
                            ContentValues values = new ContentValues();
                            values.put("read", 1);
                            mSmsUtilApi.updateSmsOnME(modembase, index, values);
                        }
                        else{
                            statusString = "REC READ";
                        }
                        if (mSmsUtilApi.getCsdhShowMode() == 0) {
                            result.addResponse("+CMGR: " + "\"" + (statusString) + "\",\""
                                                             +(message.address) + "\",,\""
                                                             +(mSmsUtilApi.timeStampFormat(message.date)) + "\"" + "\r\n"
                                                             +(message.body) + "\r\n");
                        }
                        else {
                            // The extended received header uses the message's own service_center
                            // and its address type, after the first octet, protocol and coding
                            // scheme, and ends with the body length in characters.
                            String scaType = mSmsUtilApi.getAddressType(modembase, "+CMGR", message.service_center);
                            result.addResponse("+CMGR: " + "\"" + (statusString) + "\",\""
                                                             +(message.address) + "\",,\""
                                                             +(mSmsUtilApi.timeStampFormat(message.date)) + "\","
                                                             + mSmsUtilApi.getAddressType(modembase, "+CMGR", message.address) + ","
                                                             + message.first_octet + ","
                                                             + message.protocol + ","
                                                             + message.data_coding_scheme + ",\""
                                                             + message.service_center + "\","
                                                             + scaType + "," + message.body.length() + "\r\n"
                                                             +(message.body) + "\r\n");
                        }
                    }
                    else{
                        // Stored messages show no timestamp; type 2 is STO SENT and any other type
                        // that is not 1 is STO UNSENT.
                        String statusString;
                        if (message.type == 2) {
                            statusString = "STO SENT";
                        }
                        else {
                            statusString = "STO UNSENT";
                        }
                        if (mSmsUtilApi.getCsdhShowMode() == 0) {
                            result.addResponse("+CMGR: " + "\"" + (statusString) + "\",\""
                                    + (message.address) + "\"," + "\r\n"
                                    + (message.body) + "\r\n");
                        }
                        else {
                            // For stored messages the service centre comes from
                            // getServiceCenterAddress rather than from the message, and
                            // validity_period sits where a received message would show its service
                            // centre.
                            String sca = mSmsUtilApi.getServiceCenterAddress(modembase, "+CMGR");
                            String scaType =  mSmsUtilApi.getAddressType(modembase, "+CMGR", sca);
                            result.addResponse("+CMGR: " + "\"" + (statusString) + "\",\""
                                    + (message.address) + "\",,"
                                    + mSmsUtilApi.getAddressType(modembase, "+CMGR", message.address) + "," + message.first_octet + ","
                                    + message.protocol + "," + message.data_coding_scheme + ","
                                    + message.validity_period + ",\""
                                    + sca + "\"," + scaType + ","
                                    + message.body.length() + "\r\n"
                                    + message.body + "\r\n");
                        }
                    }
                    break;
            }
        } else {
            AtSmsUtil.SmsMessageOnSM message = new AtSmsUtil.SmsMessageOnSM();
            // ICC reads use the same rule as the phone store: -1 is success, any other value is
            // returned as a CMS error code.
            int error =  mSmsUtilApi.readMessageFromSM(modembase, index, message);
            if(-1 == error){
                result = new AtCommandResult(AtCommandResult.OK);
            } else {
                result = new AtCommandResult(AtErrorCode.valueOf(AtErrorCode.ErrorType.CMS_ERROR, error));
                return result;
            }
            int mode = mSmsUtilApi.getSmsFormatType();
            int stat;
            // ICC status maps to stat 1 for read, 0 for unread, 3 for sent and 2 for unsent; an
            // unread message is set to STATUS_ON_ICC_READ before the response, and any other
            // status ends with a plain ERROR.
            switch (message.status){
            case SmsManager.STATUS_ON_ICC_READ: // read on the ICC: "REC READ"
                stat = 1;
                break;
            case SmsManager.STATUS_ON_ICC_UNREAD: { // unread on the ICC: "REC UNREAD"
                stat = 0;
                // Modify the status of the message to "REC READ";
                ContentValues values = new ContentValues();
                values.put("status", SmsManager.STATUS_ON_ICC_READ);
                mSmsUtilApi.updateSmsOnSM(modembase, index, values);
                break;
            }
            case SmsManager.STATUS_ON_ICC_SENT: // sent on the ICC: "STO SENT"
                stat = 3;
                break;
            case SmsManager.STATUS_ON_ICC_UNSENT: // unsent on the ICC: "STO UNSENT"
                stat = 2;
                break;
            default:
                result = new AtCommandResult(AtCommandResult.ERROR);
                return result;
            }
            switch (mode) {
                case 0: // PDU mode
                    byte [] pdu = message.getEncodePdu(modembase);
                    String pduHexStr = mSmsUtilApi.smsPdubyte2HexStr(pdu);
                    result = new AtCommandResult(AtCommandResult.OK);
                    result.addResponse("+CMGR: " + stat + ",,"
                            + ( message.getEncodeMessagePduLength(modembase) )
                            + "\r\n" + ( pduHexStr ) + "\r\n");
                    break;
                default: // TEXT mode
                    result = new AtCommandResult(AtCommandResult.OK);
                    // Received entries (stat 0 or 1) include the formatted timestamp; stored ones
                    // (2 or 3) give only label, address and body, and this ICC path has no CSDH
                    // variant.
                    if(stat == 1 || stat == 0){
                        result.addResponse("+CMGR: " + "\"" + statusToString(stat) + "\",\""
                                                             + message.address + "\",,\""
                                                             + mSmsUtilApi.timeStampFormat(message.date) + "\"" + "\r\n"
                                                             + message.body + "\r\n");
                    }
                    else{
                        result.addResponse("+CMGR: " + "\"" + statusToString(stat) + "\",\""
                                                             + message.address + "\"" + "\r\n"
                                                             + message.body + "\r\n");
                    }
                    break;
            }
        }
        return result;
    }
}
