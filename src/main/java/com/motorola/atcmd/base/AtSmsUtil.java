/*
 * Keeps the SMS command settings in one process-wide instance and turns each message operation
 * into calls on one of two stores. "ME" means rows of the Telephony SMS provider, reached through
 * mb.contentReslv, and "SM" means SIM records, reached through SmsManager. Reads fill an object
 * the caller passes in and return -1 or an error number, so a handler checks the int before using
 * the object. Sending splits the text with SmsManager and tags each part's sent broadcast with
 * cmdTag and a rolling reference. A body typed after the prompt is collected from
 * initInputMessageBody until Ctrl-Z or ESC, which broadcasts the outcome.
 */
package com.motorola.atcmd.base;

import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.android.internal.telephony.SmsMessageBase;
import com.android.internal.telephony.gsm.SmsMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * The SMS side of the modem (27.005): the settings of the SMS commands, the message stores
 * ("ME" = the SMS content provider, "SM" = the SIM through SmsManager), sending through
 * SmsManager, and the message body typed after the "> " prompt. Int results are -1 on success,
 * else the +CMS ERROR number.
 */
public class AtSmsUtil {
    /** Messages the "ME" store holds, as +CPMS reports it. */
    private static final int ME_CAPACITY = 1000;

    /**
     * Type set on each sent intent together with the row URI, so the intent's data names one SMS
     * item.
     */
    private static final String MIME_SMS_ITEM = "vnd.android.cursor.item/sms";
    /**
     * The column order is fixed because fill reads the cursor by position 0 to 6, so any change
     * here must be matched there.
     */
    private static final String[] ME_COLUMNS = {"_id", "type", "read", "address", "body", "date",
            "service_center"};

    /**
     * One instance serves the whole process, so every ModemBase that calls getInstance shares
     * these settings, the send counters and the one pending message body.
     */
    private static AtSmsUtil sInstance;

    private int mSmsFormatType = 0;
    private int mCsdhShowMode = 0;
    private CPMS mCPMS = new CPMS();
    private CNMI mCNMI = new CNMI(0, 0, 0, 0, 0);
    private CMER mCMER = new CMER(0, 0, 0, 0, 0);
    private CIEV mCIEV = new CIEV();
    /**
     * Collects the body typed after the prompt; initInputMessageBody replaces it and
     * getInputMessageBody reads it.
     */
    private StringBuilder mInputBody = new StringBuilder();
    /**
     * Starts true, so input that arrives before the first initInputMessageBody is ignored; it is
     * set true again when Ctrl-Z or ESC ends a body.
     */
    private boolean mInputDone = true;
    /**
     * Reference put on every part of one send, kept within 0 to 255 by send.
     */
    private int mMessageRef = 0;
    /**
     * Grows by one per PendingIntent so every sent intent gets its own request code;
     * PendingIntents that differ only in extras would otherwise be matched as one.
     */
    private int mSentRequest = 0;

    /**
     * Filled in by getSmsMessageStorageCapacity for the store named by memName, which carries its
     * quotes as in CPMS.
     */
    public static class SmsStorageCapacity {
        public String memName;
        public int used;
        public int total;

        public SmsStorageCapacity(String memName) {
            this.memName = memName;
        }
    }

    /** The +CPMS storages, with their quotes. */
    public static class CPMS {
        /**
         * The quotes are part of the value, because the store checks compare against "\"ME\"" and
         * "\"SM\"" literally.
         */
        public String mem1 = "\"ME\"";
        public String mem2 = "\"ME\"";
        public String mem3 = "\"ME\"";
    }

    /**
     * The five +CNMI numbers in command order, stored as given; this class does not check their
     * ranges.
     */
    public static class CNMI {
        public int mode, mt, bm, ds, bfr;

        public CNMI(int mode, int mt, int bm, int ds, int bfr) {
            this.mode = mode;
            this.mt = mt;
            this.bm = bm;
            this.ds = ds;
            this.bfr = bfr;
        }
    }

    /**
     * The five +CMER numbers in command order, stored as given.
     */
    public static class CMER {
        public int mode, keyp, disp, indi, bfr;

        public CMER(int mode, int keyp, int disp, int indi, int bfr) {
            this.mode = mode;
            this.keyp = keyp;
            this.disp = disp;
            this.indi = indi;
            this.bfr = bfr;
        }
    }

    /** The last values of the +CIEV indicators. */
    public static class CIEV {
        public int voiceMail, service, call, roam, signal, callSetupStatus, btlevel, callhold;
    }

    /** A message of the SMS provider; id is its _id, the "ME" index. */
    public static class SmsMessageOnME {
        public int id;
        public int type;    // 1 inbox, 2 sent, else unsent
        public int read;
        public String address;
        public String body;
        public String service_center;
        public long date;
        /**
         * first_octet and validity_period are set by fill from the row type, not read from the
         * provider.
         */
        public int first_octet;
        public int protocol;
        public int data_coding_scheme;
        public int validity_period;

        /** The 27.005 PDU: SMSC then the SMS-DELIVER (received) or SMS-SUBMIT TPDU. */
        public byte[] getEncodePdu(ModemBase mb) {
            // mb is not used. A received row (type 1) becomes an SMS-DELIVER with its service
            // centre and date; every other type becomes an SMS-SUBMIT.
            return encodePdu(type == 1, service_center, address, body, date);
        }

        /** The TPDU length, without the SMSC. */
        public int getEncodeMessagePduLength(ModemBase mb) {
            byte[] pdu = getEncodePdu(mb);
            // pdu[0] is the SMSC length octet, so that octet is skipped as well: an 8-byte SMSC
            // field starting with 7 plus a 20-byte TPDU gives 28 - 7 - 1 = 20.
            return pdu.length - pdu[0] - 1;
        }
    }

    /** A message on the SIM; status is SmsManager.STATUS_ON_ICC_*. */
    public static class SmsMessageOnSM {
        public int index_on_icc;
        public int status;
        public String address;
        public String body;
        public long date;

        public byte[] getEncodePdu(ModemBase mb) {
            // Read or unread SIM records were received and become SMS-DELIVER; the others become
            // SMS-SUBMIT. No service centre is passed for SIM messages.
            return encodePdu(status == SmsManager.STATUS_ON_ICC_READ
                    || status == SmsManager.STATUS_ON_ICC_UNREAD, null, address, body, date);
        }

        public int getEncodeMessagePduLength(ModemBase mb) {
            byte[] pdu = getEncodePdu(mb);
            // Same arithmetic as for ME: the total length minus the SMSC field and its length
            // octet.
            return pdu.length - pdu[0] - 1;
        }
    }

    /**
     * Synchronized so that two threads asking at the same time cannot create two instances.
     */
    public static synchronized AtSmsUtil getInstance() {
        if (sInstance == null) {
            sInstance = new AtSmsUtil();
        }
        return sInstance;
    }

    public int getSmsFormatType() {
        return mSmsFormatType;
    }

    /**
     * Any int is accepted, and the result is always success (-1).
     */
    public int setSmsFormatType(int type) {
        mSmsFormatType = type;
        return -1;
    }

    public int getCsdhShowMode() {
        return mCsdhShowMode;
    }

    /**
     * Returns the live object, so a caller that changes its fields changes the settings; the
     * update methods replace the reference without copying.
     */
    public CPMS getCPMSconfig() {
        return mCPMS;
    }

    public void updateCPMSconfig(CPMS cpms) {
        mCPMS = cpms;
    }

    public CNMI getCNMIconfig() {
        return mCNMI;
    }

    public void updateCNMIconfig(CNMI cnmi) {
        mCNMI = cnmi;
    }

    public CMER getCMERconfig() {
        return mCMER;
    }

    public void updateCMERconfig(CMER cmer) {
        mCMER = cmer;
    }

    public CIEV getCIEVConfig() {
        return mCIEV;
    }

    public void updateCIEVConfig(CIEV ciev) {
        mCIEV = ciev;
    }

    /** The name of storage 1 to 3 with its quotes, e.g. "\"ME\"", or null. */
    public String getSmsMessageStorageName(int n) {
        // For example, n = 2 with the default settings returns "\"ME\""; any n outside 1 to 3
        // returns null.
        switch (n) {
            case 1: return mCPMS.mem1;
            case 2: return mCPMS.mem2;
            case 3: return mCPMS.mem3;
            default: return null;
        }
    }

    public int getSmsMessageStorageCapacity(ModemBase mb, SmsStorageCapacity capacity) {
        // used is the number of provider rows and total is the fixed ME_CAPACITY. If the query
        // fails the list stays empty, so used is 0 while the error is returned.
        if ("\"ME\"".equals(capacity.memName)) {
            ArrayList<Integer> ids = new ArrayList<Integer>();
            int error = getAllSmsIndexsFromME(mb, ids);
            capacity.used = ids.size();
            capacity.total = ME_CAPACITY;
            return error;
        } else if ("\"SM\"".equals(capacity.memName)) {
            // For the SIM, used counts the records SmsManager returns and total is the SIM's own
            // capacity. An unreadable SIM returns 500 and leaves both fields as they were.
            ArrayList<android.telephony.SmsMessage> messages = iccMessages();
            if (messages == null) {
                return 500;
            }
            capacity.used = messages.size();
            capacity.total = SmsManager.getDefault().getSmsCapacityOnIcc();
            return -1;
        }
        // Any other store name returns 302 without touching capacity.
        return 302;
    }

    // ---- "ME": the SMS content provider ----

    private static Uri meUri(int id) {
        // The row's _id is the ME index, so index 5 is the provider item with _id 5.
        return ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, id);
    }

    public int getAllSmsIndexsFromME(ModemBase mb, ArrayList<Integer> indexs) {
        // Ordered by _id, so indexes come back ascending. indexs is appended to, not cleared, and
        // a null cursor gives 500 with nothing added.
        Cursor c = mb.contentReslv.query(Telephony.Sms.CONTENT_URI, new String[] {"_id"}, null,
                null, "_id");
        if (c == null) {
            return 500;
        }
        try {
            while (c.moveToNext()) {
                indexs.add(c.getInt(0));
            }
        } finally {
            c.close();
        }
        return -1;
    }

    /** The messages of +CMGL stat 0 to 4 (4 = all), by index; null on a provider failure. */
    public ArrayList<SmsMessageOnME> getAllMessagesFromME(ModemBase mb, int stat) {
        // The index is the +CMGL stat: 0 unread received, 1 read received, 2 neither received nor
        // sent (drafts from saveTextSmsMessageOnME land here), 3 sent, 4 no filter. A stat outside
        // 0 to 4 throws ArrayIndexOutOfBoundsException.
        String[] selections = {"type=1 AND read=0", "type=1 AND read=1", "type NOT IN (1,2)",
                "type=2", null};
        Cursor c = mb.contentReslv.query(Telephony.Sms.CONTENT_URI, ME_COLUMNS, selections[stat],
                null, "_id");
        if (c == null) {
            return null;
        }
        ArrayList<SmsMessageOnME> list = new ArrayList<SmsMessageOnME>();
        try {
            while (c.moveToNext()) {
                SmsMessageOnME msg = new SmsMessageOnME();
                fill(c, msg);
                list.add(msg);
            }
        } finally {
            c.close();
        }
        return list;
    }

    public int readMessageFromME(ModemBase mb, int index, SmsMessageOnME msg) {
        // The query goes to the row URI, so at most one row comes back; if there is no row the
        // result is 321 and msg stays untouched.
        Cursor c = mb.contentReslv.query(meUri(index), ME_COLUMNS, null, null, null);
        if (c == null) {
            return 500;
        }
        try {
            // The finally block still closes the cursor when this returns early.
            if (!c.moveToFirst()) {
                return 321;
            }
            fill(c, msg);
        } finally {
            c.close();
        }
        return -1;
    }

    private static void fill(Cursor c, SmsMessageOnME msg) {
        // Reads by position, matching ME_COLUMNS.
        msg.id = c.getInt(0);
        msg.type = c.getInt(1);
        msg.read = c.getInt(2);
        msg.address = c.getString(3);
        msg.body = c.getString(4);
        msg.date = c.getLong(5);
        msg.service_center = c.getString(6);
        // SMS-DELIVER without reply path, or SMS-SUBMIT with a relative validity period of a day
        msg.first_octet = (msg.type == 1) ? 0x04 : 0x11;
        msg.validity_period = 167;
    }

    public int updateSmsOnME(ModemBase mb, int id, ContentValues values) {
        // Returns 321 whenever the provider reports no row changed, for example for an unknown id.
        return mb.contentReslv.update(meUri(id), values, null, null) > 0 ? -1 : 321;
    }

    public int deleteMessageFromME(ModemBase mb, int index) {
        // Same rule as for update: a count of 0 deleted rows gives 321.
        return mb.contentReslv.delete(meUri(index), null, null) > 0 ? -1 : 321;
    }

    /** Stores a message to send ("STO UNSENT"); its new index, or -1. */
    public int saveTextSmsMessageOnME(ModemBase mb, String address, String body, long date) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("date", date);
        values.put("read", 1);
        // Stored as a read draft, so +CMGL lists it under stat 2 and never as unread.
        values.put("type", Telephony.Sms.MESSAGE_TYPE_DRAFT);
        Uri uri = mb.contentReslv.insert(Telephony.Sms.CONTENT_URI, values);
        // Unlike the methods that return error numbers, -1 here means no row was made; otherwise
        // the new _id is the index.
        return uri == null ? -1 : (int) ContentUris.parseId(uri);
    }

    // ---- "SM": the SIM through SmsManager ----

    private static ArrayList<android.telephony.SmsMessage> iccMessages() {
        try {
            // Every SIM read goes through here. A RuntimeException from SmsManager becomes null,
            // which each caller turns into 500 or null.
            return SmsManager.getDefault().getAllMessagesFromIcc();
        } catch (RuntimeException e) {
            AtCommandLogUtil.loge("ATCMD", "AtSmsUtil: cannot read the SIM messages", e);
            return null;
        }
    }

    private static SmsMessageOnSM toSM(android.telephony.SmsMessage sms) {
        SmsMessageOnSM msg = new SmsMessageOnSM();
        msg.index_on_icc = sms.getIndexOnIcc();
        msg.status = sms.getStatusOnIcc();
        // Received records carry an originating address and records to send carry a recipient
        // address, so the address field holds the other party either way.
        boolean received = msg.status == SmsManager.STATUS_ON_ICC_READ
                || msg.status == SmsManager.STATUS_ON_ICC_UNREAD;
        msg.address = received ? sms.getOriginatingAddress() : sms.getRecipientAddress();
        msg.body = sms.getDisplayMessageBody();
        msg.date = sms.getTimestampMillis();
        return msg;
    }

    public int getAllSmsIndexsFromSM(ModemBase mb, ArrayList<Integer> indexs) {
        ArrayList<android.telephony.SmsMessage> messages = iccMessages();
        if (messages == null) {
            return 500;
        }
        for (android.telephony.SmsMessage sms : messages) {
            // Appends the SIM's own record numbers; nothing is added on failure.
            indexs.add(sms.getIndexOnIcc());
        }
        return -1;
    }

    /** The SIM messages of +CMGL stat 0 to 4 (4 = all); null on a SIM failure. */
    public ArrayList<SmsMessageOnSM> getAllMessagesFromSM(ModemBase mb, int stat) {
        // Same index scheme as the ME selections. The -1 for stat 4 is never compared, because
        // stat == 4 already accepts every record.
        int[] statuses = {SmsManager.STATUS_ON_ICC_UNREAD, SmsManager.STATUS_ON_ICC_READ,
                SmsManager.STATUS_ON_ICC_UNSENT, SmsManager.STATUS_ON_ICC_SENT, -1};
        ArrayList<android.telephony.SmsMessage> messages = iccMessages();
        if (messages == null) {
            return null;
        }
        ArrayList<SmsMessageOnSM> list = new ArrayList<SmsMessageOnSM>();
        for (android.telephony.SmsMessage sms : messages) {
            if (stat == 4 || sms.getStatusOnIcc() == statuses[stat]) {
                list.add(toSM(sms));
            }
        }
        return list;
    }

    public int readMessageFromSM(ModemBase mb, int index, SmsMessageOnSM msg) {
        ArrayList<android.telephony.SmsMessage> messages = iccMessages();
        if (messages == null) {
            return 500;
        }
        // Reads every record on each call and searches by index. On a match the fields are copied
        // into the caller's object, because msg itself cannot be replaced.
        for (android.telephony.SmsMessage sms : messages) {
            if (sms.getIndexOnIcc() == index) {
                SmsMessageOnSM found = toSM(sms);
                msg.index_on_icc = found.index_on_icc;
                msg.status = found.status;
                msg.address = found.address;
                msg.body = found.body;
                msg.date = found.date;
                return -1;
            }
        }
        // Returns 321 when no record has that index; msg is then untouched.
        return 321;
    }

    /** Sets the "status" (SmsManager.STATUS_ON_ICC_*) of a SIM message. */
    public int updateSmsOnSM(ModemBase mb, int index, ContentValues values) {
        SmsMessageOnSM msg = new SmsMessageOnSM();
        // Reading first rejects an unknown index and also gives the address, body and date needed
        // to rebuild the record.
        int error = readMessageFromSM(mb, index, msg);
        if (error != -1) {
            return error;
        }
        // values must hold an Integer "status", because getAsInteger returns null for a missing
        // key and the unboxing then throws. The PDU is encoded for the new status, so a change
        // between read/unread and unsent/sent also switches between DELIVER and SUBMIT.
        msg.status = values.getAsInteger("status");
        return SmsManager.getDefault().updateMessageOnIcc(index, msg.status,
                msg.getEncodePdu(mb)) ? -1 : 500;
    }

    public int deleteMessageFromSM(ModemBase mb, int index) {
        SmsMessageOnSM msg = new SmsMessageOnSM();
        // Checked first so that an unknown index gives 321 rather than 500 from a failed SIM
        // delete.
        int error = readMessageFromSM(mb, index, msg);
        if (error != -1) {
            return error;
        }
        return SmsManager.getDefault().deleteMessageFromIcc(index) ? -1 : 500;
    }

    /** Stores a message to send ("STO UNSENT") in the first free SIM record; its index, or -1. */
    public int saveTextSmsMessageOnSM(ModemBase mb, String address, String body, long date) {
        ArrayList<Integer> used = new ArrayList<Integer>();
        // If the SIM cannot be read, the save fails with -1 before anything is written.
        if (getAllSmsIndexsFromSM(mb, used) != -1) {
            return -1;
        }
        // Picks the lowest free number from 1: with records 1, 2 and 4 in use, index becomes 3.
        int index = 1;
        while (used.contains(index)) {
            index++;
        }
        // A submit PDU with no service centre and no status report request.
        SmsMessage.SubmitPdu pdu = SmsMessage.getSubmitPdu(null, address, body, false);
        // The conditions run in order, so the copy is only tried when a PDU was built and the
        // index fits the SIM capacity. For example, 10 records in use on a 10-record SIM gives
        // index 11 and a result of -1.
        if (pdu == null || index > SmsManager.getDefault().getSmsCapacityOnIcc()
                || !SmsManager.getDefault().copyMessageToIcc(pdu.encodedScAddress,
                        pdu.encodedMessage, SmsManager.STATUS_ON_ICC_UNSENT)) {
            return -1;
        }
        return index;
    }

    // ---- sending ----

    public int sendTextMessage(ModemBase mb, String dest, String sc, String text, String cmdTag) {
        // The sent intents carry the general SMS URI, because no row exists for this message.
        return send(mb, Telephony.Sms.CONTENT_URI, dest, sc, text, cmdTag);
    }

    /** Sends the SMS-SUBMIT of a 27.005 PDU (SMSC then TPDU). */
    public int sendPduMessage(ModemBase mb, byte[] pdu, String cmdTag) {
        // A PDU that cannot be parsed gives 304. Otherwise its recipient, centre and text are sent
        // again as text, so SmsManager encodes the message anew.
        SmsMessage sms = SmsMessage.createFromPdu(pdu);
        if (sms == null) {
            return 304;
        }
        return send(mb, Telephony.Sms.CONTENT_URI, sms.getRecipientAddress(),
                sms.getServiceCenterAddress(), sms.getDisplayMessageBody(), cmdTag);
    }

    /** Sends stored message index of mem, to dest or else to the stored address. */
    public int sendMessageFromMem(ModemBase mb, String mem, int index, String dest,
            String cmdTag) {
        String address, body;
        // Only an ME message puts its row URI in the sent intents; any mem other than "\"ME\"" is
        // read from the SIM.
        Uri uri = Telephony.Sms.CONTENT_URI;
        if ("\"ME\"".equals(mem)) {
            SmsMessageOnME msg = new SmsMessageOnME();
            int error = readMessageFromME(mb, index, msg);
            if (error != -1) {
                return error;
            }
            address = msg.address;
            body = msg.body;
            uri = meUri(index);
        } else {
            SmsMessageOnSM msg = new SmsMessageOnSM();
            int error = readMessageFromSM(mb, index, msg);
            if (error != -1) {
                return error;
            }
            address = msg.address;
            body = msg.body;
        }
        // dest overrides the stored address, and no service centre is passed.
        return send(mb, uri, dest != null ? dest : address, null, body, cmdTag);
    }

    /**
     * Sends text through SmsManager. Each part's sent intent is the MESSAGE_SENT broadcast that the
     * handler named cmdTag waits for, the last part marked, with the message reference.
     */
    private int send(ModemBase mb, Uri uri, String dest, String sc, String text, String cmdTag) {
        // An empty destination or text gives 500 before any reference or request code is used.
        if (TextUtils.isEmpty(dest) || TextUtils.isEmpty(text)) {
            return 500;
        }
        try {
            SmsManager smsManager = SmsManager.getDefault();
            ArrayList<String> parts = smsManager.divideMessage(text);
            // Wraps after 255: successive sends use references 1, 2, ..., 255, 0, 1, and all parts
            // of one send share the same reference.
            mMessageRef = (mMessageRef + 1) & 0xFF;
            ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
            for (int i = 0; i < parts.size(); i++) {
                Intent sent = new Intent("com.mot.atcmd.Sms.MESSAGE_SENT");
                sent.setDataAndType(uri, MIME_SMS_ITEM);
                sent.putExtra("SendCmdName", cmdTag);
                // Only the last part says yes, so the receiver can report once per message; three
                // parts carry no, no, yes.
                sent.putExtra("IsLastPackageOfSMS", (i == parts.size() - 1) ? "yes" : "no");
                sent.putExtra("refNumber", mMessageRef);
                // FLAG_ONE_SHOT lets each intent fire only once, and the unique request code keeps
                // the intents of different parts apart.
                sentIntents.add(PendingIntent.getBroadcast(mb.appcontext, mSentRequest++, sent,
                        PendingIntent.FLAG_ONE_SHOT));
            }
            // A single part is sent from the original text; several parts go as one multipart send
            // with one intent per part.
            if (parts.size() == 1) {
                smsManager.sendTextMessage(dest, sc, text, sentIntents.get(0), null);
            } else {
                smsManager.sendMultipartTextMessage(dest, sc, parts, sentIntents, null);
            }
        } catch (RuntimeException e) {
            // Any RuntimeException from SmsManager is logged and reported as 500.
            AtCommandLogUtil.loge("ATCMD", "AtSmsUtil: send failed", e);
            return 500;
        }
        return -1;
    }

    // ---- the message body after the "> " prompt ----

    public void initInputMessageBody() {
        // Must be called before the body starts; it discards any previous body and opens input
        // again.
        mInputBody = new StringBuilder();
        mInputDone = false;
    }

    public String getInputMessageBody() {
        // Holds what has been collected so far, without the Ctrl-Z or ESC.
        return mInputBody.toString();
    }

    /**
     * Takes raw input while ModemBase.io2SmsParser is set: echoes and collects it until Ctrl-Z
     * (MESSAGE_INPUT_READY) or ESC (MESSAGE_INPUT_CANCEL); what follows either is dropped.
     */
    public void inputMessageBody(ModemBase mb, String chunk) {
        // After Ctrl-Z or ESC, further chunks are ignored until the next initInputMessageBody.
        if (mInputDone) {
            return;
        }
        String action = null;
        int end = 0;
        // Stops at the first Ctrl-Z or ESC, and end counts the characters before it. For "hi"
        // followed by Ctrl-Z and "ok", end is 2, "hi" is kept and the READY broadcast is sent.
        while (end < chunk.length() && action == null) {
            char c = chunk.charAt(end);
            if (c == 0x1A) {
                action = "com.mot.atcmd.Sms.MESSAGE_INPUT_READY";
            } else if (c == 0x1B) {
                action = "com.mot.atcmd.Sms.MESSAGE_INPUT_CANCEL";
            } else {
                end++;
            }
        }
        mInputBody.append(chunk, 0, end);
        // Only the kept characters are echoed, never the terminator. Echo follows the shared
        // KEY_ECHO value and is on when that value is unset.
        if (end > 0 && (Boolean) mb.getShareData(ModemBase.ShareDataKey.KEY_ECHO, Boolean.TRUE)) {
            mb.sendURC(chunk.substring(0, end));
        }
        if (action != null) {
            // Set before the broadcast so that input arriving after it is ignored.
            mInputDone = true;
            mb.appcontext.sendBroadcast(new Intent(action));
        }
    }

    // ---- conversions ----

    private static byte[] encodePdu(boolean deliver, String sc, String address, String body,
            long date) {
        // An empty centre is passed as null.
        String scAddress = TextUtils.isEmpty(sc) ? null : sc;
        SmsMessageBase.SubmitPduBase p = deliver
                ? SmsMessage.getDeliverPdu(scAddress, address, body, date)
                : SmsMessage.getSubmitPdu(scAddress, address, body, false);
        // When no centre is encoded, a single byte 0 serves as the SMSC length octet, so pdu[0]
        // always gives the SMSC length to the length methods.
        byte[] smsc = (p.encodedScAddress != null) ? p.encodedScAddress : new byte[1];
        byte[] pdu = new byte[smsc.length + p.encodedMessage.length];
        System.arraycopy(smsc, 0, pdu, 0, smsc.length);
        System.arraycopy(p.encodedMessage, 0, pdu, smsc.length, p.encodedMessage.length);
        return pdu;
    }

    public String smsPdubyte2HexStr(byte[] pdu) {
        StringBuilder hex = new StringBuilder();
        for (byte b : pdu) {
            // Masking gives the unsigned value: byte -1 prints as "FF", whereas the sign-extended
            // int would print as eight digits.
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }

    /** Throws IllegalArgumentException on text that is not pairs of hex digits. */
    public byte[] smsPduHexStr2Byte(String hex) {
        // Each byte needs two digits, so an odd length is refused before any parsing.
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length");
        }
        byte[] pdu = new byte[hex.length() / 2];
        for (int i = 0; i < pdu.length; i++) {
            // Character.digit accepts both letter cases and returns -1 for anything else; for
            // example, "1f" gives 31.
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("not hex: " + hex);
            }
            pdu[i] = (byte) (hi * 16 + lo);
        }
        return pdu;
    }

    /** The 27.005 time stamp "yy/MM/dd,hh:mm:ss±zz", zz in quarter hours, in local time. */
    public String timeStampFormat(long ms) {
        // The offset is taken at ms, so summer time counts. UTC+5:30 is 19800000 ms, or 22
        // quarters, giving "+22"; UTC-3 gives "-12".
        int quarters = TimeZone.getDefault().getOffset(ms) / (15 * 60 * 1000);
        // SimpleDateFormat also uses the default time zone, so the date and the offset agree.
        return new SimpleDateFormat("yy/MM/dd,HH:mm:ss").format(new Date(ms))
                + (quarters < 0 ? "-" : "+") + String.format("%02d", Math.abs(quarters));
    }

    /** The type of address: "145" international (a leading '+'), else "129". */
    public String getAddressType(ModemBase mb, String cmdTag, String address) {
        // A null address gives "129".
        return (address != null && address.startsWith("+")) ? "145" : "129";
    }

    public String getServiceCenterAddress(ModemBase mb, String cmdTag) {
        try {
            String sc = SmsManager.getDefault().getSmscAddress();
            // A missing or unreadable address comes back as "", so callers can always quote it.
            return sc == null ? "" : sc;
        } catch (RuntimeException e) {
            AtCommandLogUtil.loge("ATCMD", cmdTag + ": no service centre address", e);
            return "";
        }
    }
}
