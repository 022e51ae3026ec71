// Stands in for the phone's SMS side: the SMS provider content://sms (the columns the SMS
// commands use), the "isms" service behind SmsManager's ICC calls with the SIM's message
// records, and, from the user's line
//   sms <number> <text>   a message arrives: stored in the inbox, then SMS_RECEIVED (a long
//                         text in its parts) and SMS_RECEIVED_STORED are broadcast
// ShadowSmsNetwork answers what is sent through SmsManager.
package com.motorola.atcmd.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.android.internal.telephony.ISms;
import com.android.internal.telephony.ISmsImplBase;
import com.android.internal.telephony.SmsRawData;
import com.android.internal.telephony.gsm.SmsMessage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SmsStandIn implements Host.Events {
    public static final String SMSC = "+15550001000";
    /** SIM message records (EF_SMS) of 176 bytes: the status, then SMSC and TPDU. */
    public static final int SIM_CAPACITY = 20;
    private static final int RECORD_SIZE = 176;

    public static SmsStandIn install() {
        Robolectric.setupContentProvider(Provider.class, "sms");
        // Only the ICC record calls and the few methods SimStore overrides are served, and any
        // other ISms call reaches ISmsImplBase and throws UnsupportedOperationException.
        ShadowServiceManager.addBinderService("isms", ISms.class, new SimStore());
        return new SmsStandIn();
    }

    public boolean command(String[] words) {
        if (!words[0].equals("sms") || words.length < 3) {
            return false;
        }
        String text = TextUtils.join(" ", Arrays.copyOfRange(words, 2, words.length));
        long now = System.currentTimeMillis();
        Context context = RuntimeEnvironment.getApplication();
        ContentValues values = new ContentValues();
        values.put("address", words[1]);
        values.put("body", text);
        values.put("date", now);
        values.put("read", 0);
        values.put("type", Telephony.Sms.MESSAGE_TYPE_INBOX);
        values.put("service_center", SMSC);
        Uri uri = context.getContentResolver().insert(Telephony.Sms.CONTENT_URI, values);

        ArrayList<Object> pdus = new ArrayList<Object>();
        for (String part : SmsManager.getDefault().divideMessage(text)) {
            SmsMessage.SubmitPdu deliver = SmsMessage.getDeliverPdu(SMSC, words[1], part, now);
            pdus.add(concat(deliver.encodedScAddress, deliver.encodedMessage));
        }
        Intent received = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        received.putExtra("pdus", pdus.toArray());
        received.putExtra("format", "3gpp");
        // This is a plain broadcast without the RECEIVE_SMS permission, whereas the platform sends
        // SMS_RECEIVED as an ordered broadcast guarded by that permission and first sends
        // SMS_DELIVER to the default SMS app.
        context.sendBroadcast(received);
        context.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED_STORED")
                .putExtra("uri", uri.toString()));
        return true;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    /** The SIM's message records, reached through SmsManager's ICC calls. */
    private static class SimStore extends ISmsImplBase {
        private final byte[][] mRecords = new byte[SIM_CAPACITY][];

        @Override
        public int getPreferredSmsSubscription() {
            // Fixed at 1 rather than the device's default SMS subscription.
            return 1;
        }

        /** Messages go over the GSM network, not IMS (asked when a text is divided). */
        @Override
        public boolean isImsSmsSupportedForSubscriber(int subId) {
            return false;
        }

        @Override
        public int getSmsCapacityOnIccForSubscriber(int subId) {
            return SIM_CAPACITY;
        }

        /** Every record, null for a free one. */
        @Override
        public synchronized List<SmsRawData> getAllMessagesFromIccEfForSubscriber(int subId,
                String callingPkg) {
            List<SmsRawData> records = new ArrayList<SmsRawData>();
            for (byte[] r : mRecords) {
                records.add(r == null ? null : new SmsRawData(r));
            }
            return records;
        }

        /** Writes status and pdu (SMSC and TPDU) into record index (1-based); FREE erases it. */
        @Override
        public synchronized boolean updateMessageOnIccEfForSubscriber(int subId,
                String callingPkg, int index, int status, byte[] pdu) {
            if (index < 1 || index > SIM_CAPACITY || mRecords[index - 1] == null) {
                return false;
            }
            mRecords[index - 1] = (status == SmsManager.STATUS_ON_ICC_FREE) ? null
                    : record(status, pdu);
            return true;
        }

        /** Writes the message into the first free record. */
        @Override
        public synchronized boolean copyMessageToIccEfForSubscriber(int subId, String callingPkg,
                int status, byte[] pdu, byte[] smsc) {
            for (int i = 0; i < SIM_CAPACITY; i++) {
                if (mRecords[i] == null) {
                    mRecords[i] = record(status, concat(smsc == null ? new byte[1] : smsc, pdu));
                    return true;
                }
            }
            return false;
        }

        private static byte[] record(int status, byte[] pdu) {
            byte[] r = new byte[RECORD_SIZE];
            Arrays.fill(r, (byte) 0xFF);
            r[0] = (byte) status;
            System.arraycopy(pdu, 0, r, 1, pdu.length);
            return r;
        }
    }

    /** content://sms and content://sms/<_id> over one table. */
    public static class Provider extends ContentProvider {
        private SQLiteDatabase mDb;

        @Override
        public boolean onCreate() {
            mDb = SQLiteDatabase.create(null);
            mDb.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT,"
                    + " body TEXT, date INTEGER, read INTEGER DEFAULT 0, type INTEGER DEFAULT 1,"
                    + " service_center TEXT)");
            return true;
        }

        private static boolean isItem(Uri uri) {
            return uri.getPathSegments().size() == 1
                    && TextUtils.isDigitsOnly(uri.getLastPathSegment());
        }

        private static String where(Uri uri, String selection) {
            if (!isItem(uri)) {
                return selection;
            }
            return selection == null ? "_id=?" : "_id=? AND (" + selection + ")";
        }

        private static String[] whereArgs(Uri uri, String[] args) {
            if (!isItem(uri)) {
                return args;
            }
            ArrayList<String> all = new ArrayList<String>();
            all.add(uri.getLastPathSegment());
            if (args != null) {
                all.addAll(Arrays.asList(args));
            }
            return all.toArray(new String[0]);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                String sortOrder) {
            return mDb.query("sms", projection, where(uri, selection),
                    whereArgs(uri, selectionArgs), null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            long id = mDb.insert("sms", null, values);
            return id < 0 ? null : ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, id);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return mDb.update("sms", values, where(uri, selection), whereArgs(uri, selectionArgs));
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return mDb.delete("sms", where(uri, selection), whereArgs(uri, selectionArgs));
        }

        @Override
        public String getType(Uri uri) {
            return isItem(uri) ? "vnd.android.cursor.item/sms" : "vnd.android.cursor.dir/sms";
        }
    }
}
