/*
 * Handles the +CPBF phonebook find command by matching a quoted search text against contact names
 * in the storage selected by the KEY_CPBS shared value. Storage 0 walks non-deleted raw contacts,
 * reading each name with getDisplayName and its number with getDefaultPhoneNumber. Storage 1 loads
 * SIM ADN records through the "simphonebook" service via loadFromEf and takes each index from
 * getRecordNumber. Each match becomes one "+CPBF: index,\"number\",type,name" response line, with
 * the name encoded by formatLocalized. handleTestCommand reports number and name length limits for
 * SIM storage, or a bare "+CPBF: ," otherwise.
 */
package com.motorola.atcmd.Extension;

import android.database.Cursor;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.provider.BaseColumns;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.uicc.AdnRecord;
import com.android.internal.telephony.IIccPhoneBook;
import com.android.internal.telephony.uicc.IccConstants;
import com.motorola.atcmd.base.AtCharSetUtil;
import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.ModemBase;

import java.util.List;

public class AtCPBF extends AtCommandHandler {

    private static final String TAG = "ATCMD";
    private static final String CMD = "+CPBF";

    /**
     * Contact query projection
     */
    private static final String[] CONTACT_PEOPLE_COLUMNS_ON_ME = {
        BaseColumns._ID,  // 0
        Contacts.People.DISPLAY_NAME,  // 1
    };

    /**
     * Projection for the Contacts.Phones query in getDefaultPhoneNumber; only the NUMBER and
     * ISPRIMARY columns are read back, by name rather than by the index comments.
     */
    private String[] CONTACT_PHONES_COLUMNS_ON_ME = {
            BaseColumns._ID, //0
            Contacts.Phones.PERSON_ID, //1
            Contacts.Phones.ISPRIMARY, //2
            Contacts.Phones.NUMBER,   //3
    };

    public AtCPBF(ModemBase currModem) {
        super(currModem);
        modembase.getAtParser().register("+CPBF", this);
        // The argument must be one double-quoted string, possibly empty, which handleSetCommand
        // relies on when it strips the first and last characters.
        mArgRegularExpr = "\"[^\"]*\"";
    }

    public AtCommandResult handleSetCommand(Object[] args) {

        String result = null;
        String findStr = null;
        AtCommandResult atResult = null;

        // Any argument count other than one is rejected before anything is queried.
        if(args.length != 1) {
            atResult = new AtCommandResult(AtCommandResult.ERROR);
        } else {

            //remove the "" and keep the characters as the search string
            findStr = args[0].toString().substring(1,
                    args[0].toString().length() - 1);

            // An empty search such as "" would match every name through String.contains, but it is
            // answered with ERROR instead.
            if (findStr.length() == 0) {
                atResult = new AtCommandResult(AtCommandResult.ERROR);
            } else {
                // KEY_CPBS is read with 0 passed as the fallback: 0 searches the contacts
                // provider, 1 searches the SIM, and any other value gives ERROR.
                switch ((Integer)modembase.getShareData(ModemBase.ShareDataKey.KEY_CPBS, 0)) {
                    case 0:
                        atResult = new AtCommandResult(AtCommandResult.OK);
                        // Only raw contacts with DELETED=0 are scanned; their _id becomes both the
                        // lookup key for name and number and the index printed in the reply.
                        Cursor mCursor = modembase.contentReslv.query(
                                ContactsContract.RawContacts.CONTENT_URI, new String[] { "_id" },
                                ( ContactsContract.RawContacts.DELETED +"=0"), null, null);

                        if (mCursor != null) {
                            // An empty provider still answers OK with no lines, as does a search
                            // that matches nothing.
                            if (!mCursor.moveToFirst()) {
                                //NOTE: Make sure to close the cursor!!!
                                mCursor.close();
                                mCursor = null;
                                break;
                            }

                            do {
                                int id = mCursor.getInt(
                                        mCursor.getColumnIndex("_id"));
                                AtCommandLogUtil.logd(TAG, "try to get people " + id +
                                        " information");
                                String mName = getDisplayName(id);
                                // Matching is a case-sensitive substring test on the structured
                                // name; getDisplayName returns "" rather than null when none is
                                // stored, so such contacts never match.
                                if ((mName != null) && (mName.contains(findStr))) {
                                    String number = getDefaultPhoneNumber(id);
                                    if (number.length() != 0) {
                                        // Example: number "+15551234" is typed TOA_International
                                        // and yields "+CPBF: 7,\"+15551234\",145,<name>"; a number
                                        // without a leading plus keeps TOA_Unknown (129).
                                        int numbertype = PhoneNumberUtils.TOA_Unknown;
                                        if (number.startsWith("+"))
                                            numbertype = PhoneNumberUtils.TOA_International;
                                        result = CMD + ": " + id
                                            + ",\"" + number
                                            + "\"," + numbertype
                                            + "," + formatLocalized(mName);
                                    } else {
                                        // A contact with no phone row still appears, with number
                                        // and type left empty, as in "+CPBF: 7,,,<name>".
                                        result = CMD + ": " + id
                                            + ",,," + formatLocalized(mName);
                                    }
                                    atResult.addResponse(result);
                                }
                            } while (mCursor.moveToNext());
                            //NOTE: make sure to close the cursor
                            mCursor.close();
                            mCursor = null;
                        }
                        break;

                    case 1:
                        atResult = new AtCommandResult(AtCommandResult.OK);
                        // 28474 is the SIM ADN elementary file
                        List<AdnRecord> adnRecords = loadFromEf(IccConstants.EF_ADN);
                        if (adnRecords != null) {
                            AtCommandLogUtil.logd(TAG, "SIM record size is "+adnRecords.size());
                            for (int i = 0; i < adnRecords.size(); i++) {
                                String mName = adnRecords.get(i).getAlphaTag();
                                // The alpha tag of every ADN record is tested with the same
                                // case-sensitive substring match as the contacts branch.
                                if (mName.contains(findStr)) {
                                    int mIndex = getRecordNumber(adnRecords.get(i));
                                    String mNumber = adnRecords.get(i).getNumber();
                                    // Here the international type requires the whole number to be
                                    // "+" followed only by digits, so "+1 555" stays TOA_Unknown.
                                    int mNumType = (mNumber.matches("(\\+)(\\d+)")) ? PhoneNumberUtils.TOA_International : PhoneNumberUtils.TOA_Unknown;
                                    result = CMD + ": " + mIndex
                                            + ",\"" + mNumber
                                            + "\"," + mNumType
                                            + "," + formatLocalized(mName);
                                    atResult.addResponse(result);
                                }
                            }
                        }
                        adnRecords = null;
                        break;

                    default:
                        atResult =
                            new AtCommandResult(AtCommandResult.ERROR);
                        break;
                }
            }
        }

        return atResult;
    }

    public AtCommandResult handleTestCommand() {
        AtCommandResult result =
            new AtCommandResult(AtCommandResult.OK);
        int mStorageType = (Integer)modembase.getShareData(ModemBase.ShareDataKey.KEY_CPBS, 0);

        switch (mStorageType) {
            // When either limit is not positive, the break is skipped and control falls through to
            // the default reply "+CPBF: ,".
            case 1: {
                int Max_NLength = getMaxSIMPBTelLength();
                int Max_TLength = getMaxSIMPBNameLength();
                if ((Max_NLength > 0) && (Max_TLength > 0)) {
                    result.addResponse(CMD + ": "
                            + Max_NLength + "," + Max_TLength);
                    break;
                }
            }
            case 0:
            default:
                result.addResponse(CMD + ": " + "," );
            break;
        }

        return result;
    }

    /**
     * Returns -1 when the SIM is not ready, the "simphonebook" service is absent, the size array
     * has fewer than three entries, or the binder call throws; otherwise it derives the length
     * from the first entry of the ADN size array.
     */
    private int getMaxSIMPBNameLength() {
        int nMaxLen = -1;
        if(isSimCardReady()) {
            try {
              IIccPhoneBook ipb = IIccPhoneBook.Stub.asInterface(ServiceManager.getService("simphonebook"));
                if (ipb != null) {
                    int[] spaceInfos = ipb.getAdnRecordsSize(IccConstants.EF_ADN);
                    if (spaceInfos != null && spaceInfos.length >= 3)
                        nMaxLen = spaceInfos[0] - 14;
                }
            } catch (RemoteException e) {
                /* just return as default length */
            }
        }
        return nMaxLen;
    }

    /**
     * Fixed value; handleTestCommand therefore always prints 20 as the number length for SIM
     * storage whenever the name length is positive.
     */
    private int getMaxSIMPBTelLength() {
        //fix me: maybe should add some calculation in this method
        return 20;
    }

    /**
     * The second argument and modembase are handed to AtCharSetUtil, which picks the encoding
     * applied to the name.
     */
    private String formatLocalized(String str) {
        return AtCharSetUtil.encodeLocalized(str, true, modembase);
    }

    /**
     * Returns null, not an empty list, when the SIM is not ready, the service is missing or the
     * call fails; the caller then answers OK with no lines.
     */
    private List<AdnRecord>  loadFromEf(int efType) {
        AtCommandLogUtil.logd(TAG, "loadFromEf: efType=" + efType);
        List<AdnRecord> adnList;
        if(!isSimCardReady())
            return null;
        try {
            IIccPhoneBook iccIpb = IIccPhoneBook.Stub.asInterface(ServiceManager.getService("simphonebook"));
            if (iccIpb != null) {
                adnList = iccIpb.getAdnRecordsInEf(efType);
            } else {
                adnList = null;
            }
        } catch (RemoteException ex) {
            AtCommandLogUtil.loge(TAG, ex.toString());
            adnList = null;
        }
        return adnList;
    }

    /**
     * Serializes the record and reads back two ints in order; the second one is returned and used
     * as the index in "+CPBF:" lines for SIM entries, so this depends on the write order of
     * AdnRecord.writeToParcel.
     */
    private int getRecordNumber(AdnRecord adnRecord) {
        Parcel p = Parcel.obtain();
        adnRecord.writeToParcel(p, 0);
        p.setDataPosition(0);

        int eif = p.readInt();
        int rnumber = p.readInt();

        AtCommandLogUtil.logd(TAG, "the eif is "+eif+",get record number is "+rnumber);
        // The Parcel comes from a pool via obtain, so it is recycled before returning.
        p.recycle();
        return rnumber;
    }

    /**
     * Only SIM_STATE_READY counts; every other state makes loadFromEf and getMaxSIMPBNameLength
     * skip the phonebook service.
     */
    boolean isSimCardReady() {
        return TelephonyManager.getDefault().getSimState() ==
            TelephonyManager.SIM_STATE_READY ? true : false;
    }

    /**
      * Gets the display name for the raw contact.
      */
    private String getDisplayName(int contactId) {

        // build the query
        String mName = null;
        // Reads DATA1 of the first StructuredName data row for this raw contact; any other rows
        // are ignored.
        Cursor mCursor = modembase.contentReslv.query(ContactsContract.Data.CONTENT_URI,
                                        new String[] {ContactsContract.Data.DATA1},
                                        ContactsContract.Data.RAW_CONTACT_ID + "=" + contactId + " AND "
                                            + ContactsContract.Data.MIMETYPE + "=\""
                                            + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "\"",
                                        null,
                                        null);

        if ((mCursor != null) && mCursor.moveToFirst()) {
            try {
                mName = mCursor.getString(mCursor.getColumnIndex(ContactsContract.Data.DATA1));
            } finally {
                mCursor.close();
            }
        } else if (mCursor != null) {
            mCursor.close();
        }

        // Normalizing null to "" lets handleSetCommand call contains without a null check on a
        // missing name.
        if (mName == null)
            mName = "";

        return mName;
    }

    /**
     * Takes the first phone row in _ID order; if that one is not primary, it keeps scanning and
     * the last row with ISPRIMARY equal to 1 replaces it. Example: rows (non-primary A, primary B,
     * primary C) return C, and a contact with no phone rows returns "".
     */
    private String getDefaultPhoneNumber(int personId) {

        AtCommandLogUtil.logd(TAG, "enter getDefaultPhoneNumber");

        String mPhoneNumber = null;
        Cursor mCursor = null;

        final String selection = Contacts.Phones.PERSON_ID + "=?";
        final String[] selectionArgs = new String[]{String.valueOf(personId)};
        final String orderBy = Contacts.Phones._ID + " ASC";

        mCursor= modembase.contentReslv.query(Contacts.Phones.CONTENT_URI,
            CONTACT_PHONES_COLUMNS_ON_ME, selection, selectionArgs, orderBy);

        if (mCursor != null) {
            try {
                if (mCursor.moveToFirst()) {
                    mPhoneNumber = mCursor.getString(mCursor.getColumnIndex(Contacts.Phones.NUMBER));
                    final int ispri = mCursor.getInt(mCursor.getColumnIndex(Contacts.Phones.ISPRIMARY));
                    // When the first row is already primary, the remaining rows are not examined
                    // at all.
                    if(0 == ispri) {
                        while (mCursor.moveToNext()) {
                            if(1 == (mCursor.getInt(mCursor.getColumnIndex(Contacts.Phones.ISPRIMARY)))) {
                                mPhoneNumber = mCursor.getString(mCursor.getColumnIndex(Contacts.Phones.NUMBER));
                            }
                        }
                    }
                }
            } finally {
                // The cursor is closed in finally so a failing column lookup does not leak it.
                mCursor.close();
            }
        }

        if (mPhoneNumber == null)
            mPhoneNumber = "";

        return mPhoneNumber;
    }
}
