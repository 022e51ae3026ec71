// Stands in for the SIM phonebook service "simphonebook" (IIccPhoneBook: ADN records with their
// sizes, read, write and erase by index), the ICC provider content://icc/adn over the same
// records, and the contacts provider (ContactsContract raw contacts and data, legacy
// Contacts.People/Phones) as far as the phonebook handlers use them.
package com.motorola.atcmd.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.Contacts;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import com.android.internal.telephony.IIccPhoneBook;
import com.android.internal.telephony.uicc.AdnCapacity;
import com.android.internal.telephony.uicc.AdnRecord;
import com.android.internal.telephony.uicc.IccConstants;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayList;
import java.util.List;

public class PhonebookStandIn extends IIccPhoneBook.Stub {
    /** ADN file: 10 records of 28 bytes, so names of up to 14 characters. */
    public static final int ADN_COUNT = 10;
    public static final int ADN_RECORD_SIZE = 28;

    private static PhonebookStandIn sInstance;

    private final String[] mTags = new String[ADN_COUNT];
    private final String[] mNumbers = new String[ADN_COUNT];
    private final SQLiteDatabase mDb;

    public static PhonebookStandIn install() {
        sInstance = new PhonebookStandIn();
        ShadowServiceManager.addBinderService("simphonebook", IIccPhoneBook.class, sInstance);
        Robolectric.setupContentProvider(Provider.class, "icc");
        Robolectric.setupContentProvider(Provider.class, "com.android.contacts");
        Robolectric.setupContentProvider(Provider.class, "contacts");
        return sInstance;
    }

    private PhonebookStandIn() {
        for (int i = 0; i < ADN_COUNT; i++) {
            mTags[i] = "";
            mNumbers[i] = "";
        }
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY,"
                + " deleted INTEGER NOT NULL DEFAULT 0)");
        mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER,"
                + " mimetype TEXT, data1 TEXT, data2 TEXT, is_primary INTEGER NOT NULL DEFAULT 0)");
        // the legacy Contacts.Phones columns over the phone rows of data
        mDb.execSQL("CREATE VIEW phones AS SELECT _id, raw_contact_id AS person,"
                + " is_primary AS isprimary, data1 AS number, data2 AS type FROM data"
                + " WHERE mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
        // the caller-id lookup: name and number of each phone row
        mDb.execSQL("CREATE VIEW phone_lookup AS SELECT p.raw_contact_id AS _id,"
                + " n.data1 AS display_name, p.data1 AS number FROM data p JOIN data n"
                + " ON n.raw_contact_id = p.raw_contact_id AND n.mimetype = '"
                + StructuredName.CONTENT_ITEM_TYPE + "' WHERE p.mimetype = '"
                + Phone.CONTENT_ITEM_TYPE + "'");
    }

    @Override
    public synchronized List<AdnRecord> getAdnRecordsInEf(int efid) {
        // Any other file, such as EF_FDN, gives null here, whereas the phone's service reads that
        // file from the SIM.
        if (efid != IccConstants.EF_ADN) {
            return null;
        }
        List<AdnRecord> records = new ArrayList<AdnRecord>();
        for (int i = 0; i < ADN_COUNT; i++) {
            records.add(new AdnRecord(efid, i + 1, mTags[i], mNumbers[i]));
        }
        return records;
    }

    @Override
    public List<AdnRecord> getAdnRecordsInEfForSubscriber(int subId, int efid) {
        return getAdnRecordsInEf(efid);
    }

    /** {record size, file size, record count}; zeros for a file the SIM does not have. */
    @Override
    public int[] getAdnRecordsSize(int efid) {
        if (efid != IccConstants.EF_ADN) {
            return new int[3];
        }
        return new int[] {ADN_RECORD_SIZE, ADN_RECORD_SIZE * ADN_COUNT, ADN_COUNT};
    }

    @Override
    public int[] getAdnRecordsSizeForSubscriber(int subId, int efid) {
        return getAdnRecordsSize(efid);
    }

    /** Writes "newTag" and "newNumber" into record index (1-based); "" and "" erase it. */
    @Override
    public synchronized boolean updateAdnRecordsInEfByIndexForSubscriber(int subId, int efid,
            ContentValues values, int index, String pin2) {
        // subId and pin2 are ignored because there is a single SIM, whereas the phone's service
        // picks the SIM by subscription.
        if (efid != IccConstants.EF_ADN || index < 1 || index > ADN_COUNT) {
            return false;
        }
        String tag = values.getAsString("newTag");
        String number = values.getAsString("newNumber");
        mTags[index - 1] = tag == null ? "" : tag;
        mNumbers[index - 1] = number == null ? "" : number;
        return true;
    }

    @Override
    public boolean updateAdnRecordsInEfBySearch(int efid, String oldTag, String oldPhoneNumber,
            String newTag, String newPhoneNumber, String pin2) {
        // Always false, with nothing written, whereas the phone's service looks up the record
        // holding the old tag and number and overwrites it.
        return false;
    }

    @Override
    public boolean updateAdnRecordsInEfBySearchForSubscriber(int subId, int efid,
            ContentValues values, String pin2) {
        // Also always false, where the phone's service searches by the old values given in the
        // ContentValues.
        return false;
    }

    @Override
    public AdnCapacity getAdnRecordsCapacityForSubscriber(int subId) {
        return null;
    }

    /**
     * content://icc/adn (the non-empty ADN records), content://com.android.contacts/raw_contacts
     * and /data, and the legacy content://contacts/people and /phones, all over sInstance.
     */
    public static class Provider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                String sortOrder) {
            String table = table(uri);
            if ("adn".equals(table)) {
                MatrixCursor cursor = new MatrixCursor(new String[] {"name", "number"});
                for (AdnRecord record : sInstance.getAdnRecordsInEf(IccConstants.EF_ADN)) {
                    if (!record.isEmpty()) {
                        cursor.addRow(new Object[] {record.getAlphaTag(), record.getNumber()});
                    }
                }
                return cursor;
            }
            // The number must match exactly, whereas the contacts provider compares phone numbers
            // loosely, so a number stored in another format is not found here.
            if (table.startsWith("phone_lookup")) {
                return sInstance.mDb.query("phone_lookup", null, "number = ?",
                        new String[] {uri.getLastPathSegment()}, null, null, null);
            }
            return sInstance.mDb.query(table, projection, selection, selectionArgs, null, null,
                    sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            SQLiteDatabase db = sInstance.mDb;
            String table = table(uri);
            long id;
            if ("people".equals(table)) {
                ContentValues raw = new ContentValues();
                raw.put("deleted", 0);
                id = db.insert("raw_contacts", null, raw);
                String name = values.getAsString(Contacts.People.NAME);
                if (name != null) {
                    ContentValues data = new ContentValues();
                    data.put("raw_contact_id", id);
                    data.put("mimetype", StructuredName.CONTENT_ITEM_TYPE);
                    data.put("data1", name);
                    db.insert("data", null, data);
                }
            } else if ("phones".equals(table)) {
                ContentValues data = new ContentValues();
                data.put("raw_contact_id", values.getAsLong(Contacts.Phones.PERSON_ID));
                data.put("mimetype", Phone.CONTENT_ITEM_TYPE);
                data.put("data1", values.getAsString(Contacts.Phones.NUMBER));
                data.put("data2", values.getAsString(Contacts.Phones.TYPE));
                data.put("is_primary", values.getAsInteger(Contacts.Phones.ISPRIMARY));
                id = db.insert("data", null, data);
            } else {
                id = db.insert(table, null, values);
            }
            return id < 0 ? null : ContentUris.withAppendedId(uri, id);
        }

        /** raw_contacts/<id> is marked deleted, as the contacts provider does for apps. */
        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            if (!"raw_contacts".equals(table(uri)) || uri.getPathSegments().size() != 2) {
                return 0;
            }
            ContentValues values = new ContentValues();
            values.put("deleted", 1);
            return sInstance.mDb.update("raw_contacts", values, "_id=?",
                    new String[] {uri.getLastPathSegment()});
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return sInstance.mDb.update(table(uri), values, selection, selectionArgs);
        }

        @Override
        public String getType(Uri uri) {
            // Gives no MIME type for any URI, unlike the contacts and ICC providers.
            return null;
        }

        private static String table(Uri uri) {
            return uri.getPathSegments().get(0);
        }
    }
}
