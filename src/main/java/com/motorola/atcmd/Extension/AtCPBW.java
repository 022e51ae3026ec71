/*
 * Handles the AT+CPBW phonebook-write command against the contacts provider or the SIM's ADN file,
 * chosen by the shared KEY_CPBS value (0 or 1). handleSetCommand calls parseArgs to classify the
 * arguments as a delete, an insert at the first free slot or a write at a given index. It then
 * dispatches to deleteRowData, insertRowDataWhoutIndex or insertRowDataWhithIndex and maps their
 * 0/-2/-1 codes to OK, invalid index or ERROR. SIM work goes through the simphonebook
 * IIccPhoneBook service, and only while the SIM is ready. handleTestCommand reports the supported
 * ranges for the current storage.
 */
package com.motorola.atcmd.Extension;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.uicc.AdnRecord;
import com.android.internal.telephony.IIccPhoneBook;
import com.android.internal.telephony.uicc.IccConstants;
import com.motorola.atcmd.base.AtCharSetUtil;
import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.AtErrorCode;
import com.motorola.atcmd.base.ModemBase;

import java.util.List;

/**
 * AT+CPBW command implementation.
 */
public class AtCPBW extends AtCommandHandler {
    // Sub-class for CPBW parameters
    private class param_CPBW {
        /**
         * Target location; -1 means the command gave no index. Only parseArgs fills these fields,
         * and handleSetCommand reads index, telephoneNumber, name and type from them.
         */
        public int index = -1;
        public String telephoneNumber = null;
        public int telephoneNumberTyper = -1;
        public String name = null;
        /**
         * Kind of request chosen by parseArgs: 1 deletes at index, 2 inserts at the first free
         * location, 3 writes at index. The initial 0 matches no case in handleSetCommand and so
         * answers ERROR.
         */
        public int type = 0;
    }

    private static String[] CONTACT_PEOPLE_COLUMNS_ON_ME = new String[] {
        Contacts.People._ID, "display_name"};

    private String[] CONTACT_PHONES_COLUMNS_ON_ME = new String[] {
        Contacts.Phones._ID,
        Contacts.Phones.PERSON_ID, Contacts.Phones.ISPRIMARY, Contacts.Phones.NUMBER};

    /**
     * Lowest valid index for SIM storage; valid indices run from here to here plus the ADN record
     * count minus one, so a card with 250 records accepts 1 to 250.
     */
    private int mMin_AD_index = 1;
    /**
     * Lowest valid index for phone storage; checkIndex enforces only this lower bound there, and
     * the test command pairs it with the fixed count of 4096 to report 1-4096.
     */
    private int mMin_ME_index = 1;

    public AtCPBW(ModemBase currModem) {
        super(currModem);
        // Registering under "+CPBW" is what routes this command's set and test forms to this
        // handler.
        modembase.getAtParser().register("+CPBW", this);
    }

    /**
     * Classifies the raw argument array by its length and by whether the first element is empty,
     * fills parm and returns false on any malformed argument. One argument is a delete. Two to
     * four arguments carry a number, then optionally a type and a name; an empty first element
     * means insert at the first free slot (type 2), and a numeric one means write at that index
     * (type 3).
     */
    private boolean parseArgs(Object[] o, param_CPBW parm) {

        switch (o.length) {
            case 1:
                // At most nine digits, so Integer.parseInt cannot overflow: the largest accepted
                // value, 999999999, is below Integer.MAX_VALUE.
                if (!o[0].toString().matches("\\d{1,9}")) {
                    return false;
                }
                parm.index = Integer.parseInt(o[0].toString());
                parm.type = 1;
                break;

            case 2:
                AtCommandLogUtil.logd("ATCMD", "AtCPBW enter parse 2 parameter");
                if (o[0].toString().length() == 0) {
                    // The number must be double-quoted digits with an optional leading plus;
                    // anything else, including an empty quoted string, makes the whole parse fail.
                    if (!o[1].toString().matches("\"(\\+)?(\\d+)\"")) {
                        return false;
                    }
                    // Drops the surrounding quotes, so the quoted form of +12345 is stored as
                    // +12345.
                    parm.telephoneNumber = o[1].toString().substring(1, o[1].toString().length()
                            - 1);
                    if (o[1].toString().matches("(\\+)(\\d+)\"")) {
                        parm.telephoneNumberTyper = PhoneNumberUtils.TOA_International;
                    } else {
                        parm.telephoneNumberTyper = PhoneNumberUtils.TOA_Unknown;
                    }
                    parm.type = 2;
                } else {
                    if (!o[0].toString().matches("\\d{1,9}")
                            || !o[1].toString().matches("\"(\\+)?(\\d+)\"")) {
                        return false;
                    }
                    parm.index = Integer.parseInt(o[0].toString());
                    parm.telephoneNumber = o[1].toString().substring(1, o[1].toString().length()
                            - 1);
                    if (o[1].toString().matches("(\\+)(\\d+)\"")) {
                        parm.telephoneNumberTyper = PhoneNumberUtils.TOA_International;
                    } else {
                        parm.telephoneNumberTyper = PhoneNumberUtils.TOA_Unknown;
                    }
                    parm.type = 3;
                }
                break;

            case 3:
                AtCommandLogUtil.logd("ATCMD", "AtCPBW enter parse 3 parameter");
                if (o[0].toString().length() == 0) {
                    if (!o[1].toString().matches("\"(\\+)?(\\d+)\"")) {
                        return false;
                    }
                    parm.telephoneNumber = o[1].toString().substring(1, o[1].toString().length()
                            - 1);
                    // An empty type argument falls back to the same pattern test as the
                    // two-argument form; a non-empty one must be exactly 145 or 129.
                    if (o[2].toString().length() == 0) {
                        if (o[1].toString().matches("(\\+)(\\d+)\"")) {
                            parm.telephoneNumberTyper = PhoneNumberUtils.TOA_International;
                        } else {
                            parm.telephoneNumberTyper = PhoneNumberUtils.TOA_Unknown;
                        }
                    } else {
                        // Only the two listed values pass, so a type of 128 returns false.
                        if (!o[2].toString().matches("145|129")) {
                            return false;
                        }
                        // International is chosen only when the type is 145 and the number pattern
                        // also matches; a type of 129 always gives unknown.
                        if (o[1].toString().matches("(\\+)(\\d+)\"")
                                && o[2].toString().matches("145")) {
                            parm.telephoneNumberTyper = PhoneNumberUtils.TOA_International;
                        } else {
                            parm.telephoneNumberTyper = PhoneNumberUtils.TOA_Unknown;
                        }
                    }
                    // A number and type without a name still inserts; parm.name stays null, and
                    // the SIM paths later replace null with an empty string.
                    parm.type = 2;
                } else {
                    if (!o[0].toString().matches("\\d{1,9}")
                            || !o[1].toString().matches("\"(\\+)?(\\d+)\"")) {
                        return false;
                    }
                    parm.index = Integer.parseInt(o[0].toString());
                    parm.telephoneNumber = o[1].toString().substring(1, o[1].toString().length()
                            - 1);
                    if (o[2].toString().length() == 0) {
                        if (o[1].toString().matches("(\\+)(\\d+)\"")) {
                            parm.telephoneNumberTyper = PhoneNumberUtils.TOA_International;
                        } else {
                            parm.telephoneNumberTyper = PhoneNumberUtils.TOA_Unknown;
                        }
                    } else {
                        if (!o[2].toString().matches("145|129")) {
                            return false;
                        }
                        if (o[1].toString().matches("(\\+)(\\d+)\"")
                                && o[2].toString().matches("145")) {
                            parm.telephoneNumberTyper = PhoneNumberUtils.TOA_International;
                        } else {
                            parm.telephoneNumberTyper = PhoneNumberUtils.TOA_Unknown;
                        }
                    }
                    parm.type = 3;
                }
                break;

            case 4:
                AtCommandLogUtil.logd("ATCMD", "AtCPBW enter parse 4 parameter");
                if (o[0].toString().length() == 0) {
                    AtCommandLogUtil.logd("ATCMD", "without index");
                    if (!o[1].toString().matches("\"(\\+)?(\\d+)\"")) {
                        return false;
                    }
                    parm.telephoneNumber = o[1].toString().substring(1, o[1].toString().length()
                            - 1);
                    if (o[2].toString().length() == 0) {
                        if (o[1].toString().matches("(\\+)(\\d+)\"")) {
                            parm.telephoneNumberTyper = PhoneNumberUtils.TOA_International;
                        } else {
                            parm.telephoneNumberTyper = PhoneNumberUtils.TOA_Unknown;
                        }
                    } else {
                        if (!o[2].toString().matches("145|129")) {
                            return false;
                        }
                        if (o[1].toString().matches("(\\+)(\\d+)\"")
                                && o[2].toString().matches("145")) {
                            parm.telephoneNumberTyper = PhoneNumberUtils.TOA_International;
                        } else {
                            parm.telephoneNumberTyper = PhoneNumberUtils.TOA_Unknown;
                        }
                    }
                    String name = null;
                    // The character set comes from shared data, defaulting to ASCII; Enum.valueOf
                    // throws IllegalArgumentException if the stored string is not a CSCS constant
                    // name.
                    AtCharSetUtil.CSCS curCSCS =
                            AtCharSetUtil.CSCS.valueOf((String)modembase.getShareData(
                                    ModemBase.ShareDataKey.KEY_CSCS, "ASCII"));
                    // In HEX or UCS2 mode the name is a bare, unquoted run of hex digits, so an
                    // empty name fails here; other modes need a quoted string, which may be empty.
                    if (AtCharSetUtil.CSCS.HEX.equals(curCSCS)
                            || AtCharSetUtil.CSCS.UCS2.equals(curCSCS)) {
                        // same action when HEX and UCS2
                        if (!o[3].toString().matches("[0-9a-fA-F]+")) {
                            return false;
                        }
                        name = o[3].toString();
                    } else {
                        if (!o[3].toString().matches("\"[^\"]*\"")) {
                            return false;
                        }
                        // IRA and GSM as ASCII
                        name = o[3].toString().substring(1, o[3].toString().length() - 1);
                    }

                    // The raw name is decoded through the active character set before storage, so
                    // the later SIM length check applies to the decoded text, not to the hex form.
                    parm.name = formatLocalized(name);
                    parm.type = 2;
                } else {
                    AtCommandLogUtil.logd("ATCMD", "index not null");
                    // Same validation as the index-less branch, except that the first element must
                    // be a one-to-nine-digit index and the result is a type 3 write.
                    if (!o[0].toString().matches("\\d{1,9}")
                            || !o[1].toString().matches("\"(\\+)?(\\d+)\"")) {
                        return false;
                    }
                    AtCommandLogUtil.logd("ATCMD", "with index");
                    parm.index = Integer.parseInt(o[0].toString());
                    parm.telephoneNumber = o[1].toString().substring(1, o[1].toString().length()
                            - 1);
                    if (o[2].toString().length() == 0) {
                        if (o[1].toString().matches("(\\+)(\\d+)\"")) {
                            parm.telephoneNumberTyper = PhoneNumberUtils.TOA_International;
                        } else {
                            parm.telephoneNumberTyper = PhoneNumberUtils.TOA_Unknown;
                        }
                    } else {
                        if (!o[2].toString().matches("145|129")) {
                            return false;
                        }
                        if (o[1].toString().matches("(\\+)(\\d+)\"")
                                && o[2].toString().matches("145")) {
                            parm.telephoneNumberTyper = PhoneNumberUtils.TOA_International;
                        } else {
                            parm.telephoneNumberTyper = PhoneNumberUtils.TOA_Unknown;
                        }
                    }

                    String name = null;
                    AtCharSetUtil.CSCS curCSCS =
                            AtCharSetUtil.CSCS.valueOf((String)modembase.getShareData(
                                    ModemBase.ShareDataKey.KEY_CSCS, "ASCII"));

                    if (AtCharSetUtil.CSCS.HEX.equals(curCSCS)
                            || AtCharSetUtil.CSCS.UCS2.equals(curCSCS)) {
                        // same action when HEX and UCS2
                        if (!o[3].toString().matches("[0-9a-fA-F]+")) {
                            return false;
                        }
                        name = o[3].toString();
                    } else {
                        if (!o[3].toString().matches("\"[^\"]*\"")) {
                            return false;
                        }
                        // IRA and GSM as ASCII
                        name = o[3].toString().substring(1, o[3].toString().length() - 1);
                    }
                    parm.name = formatLocalized(name);
                    parm.type = 3;
                }
                break;

            default:
                // Zero arguments or more than four are rejected.
                return false;
        }
        return true;
    }

    @Override
    public AtCommandResult handleSetCommand(Object[] o) {
        AtCommandResult result = null;

        AtCommandLogUtil.logd("ATCMD", "enter handleSetCommand");
        param_CPBW parm = new param_CPBW();
        // parseArgs both validates and fills parm; when it returns false, whatever it filled in is
        // ignored.
        boolean useParm = parseArgs(o, parm);
        if (!useParm) {
            AtCommandLogUtil.logd("ATCMD", "error parameter ");
            result = new AtCommandResult(AtCommandResult.ERROR);
        } else {
            switch (parm.type) {
                case 1:
                    AtCommandLogUtil.logd("ATCMD", "enter delete type");
                    // For example, deleting index 300 on a SIM with 250 records makes checkIndex
                    // return -2, which becomes CME_INVALID_INDEX.
                    int error1 = deleteRowData(parm.index);
                    if (error1 == 0) {
                        result = new AtCommandResult(AtCommandResult.OK);
                    } else if (error1 == -2) {
                        result = new AtCommandResult(AtErrorCode.CME_INVALID_INDEX);
                    } else {
                        result = new AtCommandResult(AtCommandResult.ERROR);
                    }
                    break;
                case 2:
                    AtCommandLogUtil.logd("ATCMD", "enter insert type without index");
                    // parm.name is null here unless four arguments were given.
                    int error2 = insertRowDataWhoutIndex(parm.telephoneNumber, parm.name);
                    if (error2 == 0) {
                        result = new AtCommandResult(AtCommandResult.OK);
                    } else if (error2 == -2) {
                        result = new AtCommandResult(AtErrorCode.CME_INVALID_INDEX);
                    } else {
                        result = new AtCommandResult(AtCommandResult.ERROR);
                    }
                    break;
                case 3:
                    AtCommandLogUtil.logd("ATCMD", "enter insert type with index");
                    int error3 = insertRowDataWhithIndex(parm.index, parm.telephoneNumber,
                            parm.name);
                    if (error3 == 0) {
                        result = new AtCommandResult(AtCommandResult.OK);
                    } else if (error3 == -2) {
                        result = new AtCommandResult(AtErrorCode.CME_INVALID_INDEX);
                    } else {
                        result = new AtCommandResult(AtCommandResult.ERROR);
                    }
                    break;
                default:
                    result = new AtCommandResult(AtCommandResult.ERROR);
                    break;
            } // end switch
        }
        return result;
    }

    /**
     * Detele one row of SM entry if row exists.
     *
     * @param index ME index of SM entry
     * @return 0 if success, -2 for an invalid index, else -1.
     */
    private int deleteRowData(int index) {
        AtCommandLogUtil.logd("ATCMD", "Enter deleteRowData");

        int error = 0;
        // The index is validated first, so an out-of-range value is reported as -2 before any
        // storage is touched; a -1 from checkIndex (unknown storage or unreadable SIM record
        // count) skips the switch and is returned as is.
        error = checkIndex(index);
        if (error == 0) {
            // 0 selects the contacts provider and 1 the SIM ADN file; any other value yields -1.
            int mStorageType = (Integer)modembase.getShareData(ModemBase.ShareDataKey.KEY_CPBS, 0);
            switch (mStorageType) {
                case 0: {
                    // The AT index is used directly as the raw contact id, matching how
                    // createContactsWithFixedId places new raw contacts on the requested id.
                    Uri dstUri = ContentUris.withAppendedId(
                            ContactsContract.RawContacts.CONTENT_URI, index);
                    // delete returns the number of rows removed, so only -1 is treated as failure;
                    // a count of zero, when no raw contact has that id, still yields 0.
                    int err = modembase.contentReslv.delete(dstUri, null, null);
                    if (err == -1) {
                        error = -1;
                    } else {
                        error = 0;
                    }
                    break;
                }
                case 1: {
                    // A SIM entry is deleted by overwriting its slot with an empty tag and number.
                    if (!deleteIccRecordFromEfWithIndex(IccConstants.EF_ADN, index)) {
                        error = -1;
                    } else {
                        error = 0;
                    }
                    break;
                }
                default:
                    error = -1;
                    break;
            } // end switch
        }
        return error;
    }

    /**
     * insert one row of SM entry at the first free position.
     * @return error code.
     */
    private int insertRowDataWhoutIndex(String TelNumber, String Name) {
        AtCommandLogUtil.logd("ATCMD", "Enter insertRowData without Index");
        int ret = -1;

        // A null number fails at once, before the storage type is read.
        if (TelNumber == null) {
            ret = -1;
        } else {
            int mStorageType = (Integer)modembase.getShareData(ModemBase.ShareDataKey.KEY_CPBS, 0);
            // SIM limits apply to any non-zero storage: the name, with null replaced by an empty
            // string, must fit getMaxSIMPBNameLength and the number must be at most 20 characters.
            // With a 14-character limit, a 15-character name returns -1. The empty-string
            // replacement also carries into the SIM write below.
            if (mStorageType != 0) {
                String Number = TelNumber;
                if (Name == null) {
                    Name = "";
                }
                if (!isValidNameOnSM(Name) || !isValidNumberOnSM(Number)) {
                    return -1;
                }
            }

            switch (mStorageType) {
                case 0: {
                    // Phone storage uses the legacy Contacts API: a person row is inserted first,
                    // and its generated id links the phone row inserted next.
                    Uri myContacts = Contacts.People.CONTENT_URI;
                    ContentValues values = new ContentValues();
                    values.put(Contacts.People.NAME, Name);
                    Uri retUri = modembase.contentReslv.insert(myContacts, values);
                    if (retUri == null) {
                        ret = -1;
                        break;
                    }
                    // parseId takes the trailing numeric segment of the returned URI as the new
                    // person id.
                    long personId = ContentUris.parseId(retUri);

                    Uri phoneUri = Contacts.Phones.CONTENT_URI;
                    values.clear();
                    values.put(Contacts.Phones.PERSON_ID, Long.valueOf(personId));
                    // The new number is marked primary and typed as mobile.
                    values.put(Contacts.Phones.ISPRIMARY, Integer.valueOf(1));
                    values.put(Contacts.Phones.NUMBER, TelNumber);
                    values.put(Contacts.Phones.TYPE, Integer.valueOf(Contacts.Phones.TYPE_MOBILE));
                    retUri = modembase.contentReslv.insert(phoneUri, values);
                    if (retUri == null) {
                        ret = -1;
                    } else {
                        ret = 0;
                    }
                    break;
                }
                case 1: {
                    int index = -1;
                    // A SIM slot counts as free when both its alpha tag and number are empty,
                    // which is the state deleteIccRecordFromEfWithIndex leaves behind; the first
                    // such record in list order is taken.
                    List<AdnRecord> recordsOfEF = loadFromEf(IccConstants.EF_ADN);
                    if (recordsOfEF != null) {
                        for (int recordPos = 0; recordPos < recordsOfEF.size(); recordPos++) {
                            if ((recordsOfEF.get(recordPos).getAlphaTag().length() == 0)
                                    && recordsOfEF.get(recordPos).getNumber().length() == 0) {
                                // The list position is not used as the index; the record's own
                                // record number is read through getRecordNumber.
                                index =
                                        getRecordNumber(recordsOfEF.get(recordPos));
                                break;
                            }
                        }
                    }
                    // A SIM that is not ready, a missing service or no free slot all leave index
                    // at -1 and give -1.
                    if (index == -1) {
                        ret = -1;
                        break;
                    }
                    AtCommandLogUtil.logd("ATCMD", "try insert in index: " + index);
                    // ADN writes are made without a PIN2.
                    if (!addRecordToEfWithIndex(IccConstants.EF_ADN, index, Name, TelNumber, null)) {
                        ret = -1;
                    } else {
                        ret = 0;
                    }
                    break;
                }
                default:
                    ret = -1;
                    break;
            } // end switch
        }

        return ret;
    }

    /**
     * write one row of SM entry at the given index.
     * @param index row index.
     * @return 0 if success, -2 for an invalid index, else -1.
     */
    private int insertRowDataWhithIndex(int index, String newPhoneNumber, String newName) {
        // Index validation comes first, so an out-of-range index gives -2 even when the number is
        // null.
        int error = 0;
        error = checkIndex(index);
        if (error != 0) {
            return error;
        }

        if (newPhoneNumber == null) {
            return -1;
        }

        int mStorageType = (Integer) modembase.getShareData(ModemBase.ShareDataKey.KEY_CPBS, 0);
        // As in the index-less insert, the SIM name and number limits are checked for any non-zero
        // storage type before the switch.
        if (mStorageType != 0) {
            String Number = newPhoneNumber;
            if (newName == null) {
                newName = "";
            }
            if (!isValidNameOnSM(newName) || !isValidNumberOnSM(Number)) {
                return -1;
            }
        }

        switch (mStorageType) {
            case 0:
                // Phone storage writes the entry onto the raw contact whose id equals the index,
                // creating or reviving it as needed.
                error = createContactsWithFixedId(index, newName, newPhoneNumber);
                break;

            case 1:
                AtCommandLogUtil.logd("ATCMD", "insert one entry in SIM card with index");
                if (!addRecordToEfWithIndex(IccConstants.EF_ADN, index, newName, newPhoneNumber, null)) {
                    error = -1;
                } else {
                    error = 0;
                }
                break;
            default:
                error = -1;
                break; // end switch
        }
        return error;
    }

    /**
     * Reports the supported parameter ranges for the current storage. Phone storage gives "+CPBW:
     * (1-4096),,(129,145)," with the number and name lengths left empty; SIM storage with 250
     * records of size 28 gives "+CPBW: (1-250),20,(129,145),14". Any failed SIM query turns the
     * result into ERROR, and an unknown storage type returns plain OK with no response line.
     */
    @Override
    public AtCommandResult handleTestCommand() {
        AtCommandResult result = new AtCommandResult(AtCommandResult.OK);
        int mStorageType = (Integer)modembase.getShareData(ModemBase.ShareDataKey.KEY_CPBS, 0);
        int Max_ME_Count, Max_ME_indx;
        int Max_AD_Count, Max_AD_indx, Max_Nlength, Max_Tlength;

        switch (mStorageType) {
            case 0:
                Max_ME_Count = getMERecordCount();
                if (Max_ME_Count < 0) {
                    result = new AtCommandResult(AtCommandResult.ERROR);
                } else {
                    // Highest index is minimum plus count minus one: 1 + 4096 - 1 = 4096.
                    Max_ME_indx = mMin_ME_index + Max_ME_Count - 1;
                    result.addResponse("+CPBW: (" + mMin_ME_index + "-" + Max_ME_indx + "),,"
                            + "(129,145),");
                }
                break;

            case 1:
                Max_AD_Count = getADNRecordCount();
                Max_Nlength = getMaxSIMPBTelLength();
                Max_Tlength = getMaxSIMPBNameLength();
                // The ADN count and the name length are -1 when the SIM is not ready or the
                // service query fails.
                if (Max_AD_Count < 0 || Max_Nlength < 0 || Max_Tlength < 0) {
                    result = new AtCommandResult(AtCommandResult.ERROR);
                    break;
                }
                Max_AD_indx = mMin_AD_index + Max_AD_Count - 1;
                result.addResponse("+CPBW: (" + mMin_AD_index + "-" + Max_AD_indx + "),"
                        + Max_Nlength + ",(129,145)," + Max_Tlength);
                break;

            default:
                break;
        }
        return result;
    }

    /**
     * Returns the ADN record count, taken from the third element of getAdnRecordsSize, or -1 when
     * the SIM is not ready, the simphonebook service is unavailable, the size array is null or the
     * remote call throws.
     */
    private int getADNRecordCount() {
        int count = -1;

        if (!IsSimCardReady()) {
            return count;
        }
        try {
            IIccPhoneBook simIpb = null;
            // The service is looked up anew on every call; a null binder leaves the count at -1.
            simIpb = IIccPhoneBook.Stub.asInterface(ServiceManager.getService("simphonebook"));
            if (simIpb != null) {
                int[] size = simIpb.getAdnRecordsSize(IccConstants.EF_ADN);
                if (size != null) {
                    count = size[2];
                }
            }
        } catch (RemoteException ex) {
            return count;
        }
        return count;
    }

    /**
     * Fixed phone-storage capacity used by the test command; checkIndex applies no upper bound for
     * phone storage.
     */
    private int getMERecordCount() {
        return 4096;
    }

    /**
     * Derives the name limit from file 28474 as size[0] - 14. For example, 28 gives names of up to
     * 14 characters. Returns -1 when no size is available.
     */
    private int getMaxSIMPBNameLength() {
        int length = -1;

        // Without a ready SIM the limit is -1, which makes isValidNameOnSM reject every name, even
        // an empty one.
        if (!IsSimCardReady()) {
            return length;
        }
        try {
            IIccPhoneBook simIpb = null;
            simIpb = IIccPhoneBook.Stub.asInterface(ServiceManager.getService("simphonebook"));
            if (simIpb != null) {
                int[] size = simIpb.getAdnRecordsSize(IccConstants.EF_ADN);
                if (size != null && size.length >= 3) {
                    length = size[0] - 14;
                }
            }
        } catch (RemoteException ex) {
            return length;
        }
        return length;
    }

    /**
     * Fixed maximum number length, used both for validation and in the test response.
     */
    private int getMaxSIMPBTelLength() {
        return 20;
    }

    /**
     * Rejects numbers longer than 20 characters: a 20-character number passes, a 21-character one
     * fails.
     */
    private boolean isValidNumberOnSM(String number) {
        if (number.length() > getMaxSIMPBTelLength()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Compares against the live SIM limit, queried again on each call; with a limit of 14 a
     * 14-character name passes and a 15-character one fails.
     */
    private boolean isValidNameOnSM(String name) {
        if (name.length() > getMaxSIMPBNameLength()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Convert inital String based on alphabet configuration.
     *
     * @param str raw string
     * @return converted string
     */
    private String formatLocalized(String str) {
        AtCommandLogUtil.logd("ATCMD", "formatLocalized str is: " + str);
        // Reads the same CSCS setting that parseArgs used to choose between hex and quoted input,
        // so the decoding matches the format that was accepted.
        AtCharSetUtil.CSCS curCSCS =
                AtCharSetUtil.CSCS.valueOf((String)modembase.getShareData(
                        ModemBase.ShareDataKey.KEY_CSCS, "ASCII"));

        // Convert string based on alphabet configuration
        String decodeStr = curCSCS.decode(str);

        AtCommandLogUtil.logd("ATCMD", "CSCS configure is:" + curCSCS + "localised string is: "
                + decodeStr);
        return decodeStr;
    }

    /**
     * Writes name and number into the SIM record at index in the given EF on the default
     * subscription. Returns false when the SIM is not ready, no service is found, the update
     * reports failure or the remote call throws; the exception is logged, not rethrown.
     */
    private boolean addRecordToEfWithIndex(int efType, int index, String name, String number,
            String pin2) {
        AtCommandLogUtil.logd("ATCMD", "addIccRecordToEf: efType=" + efType + ", name="
                    + name + ", number=" + number);

        boolean success = false;
        if (!IsSimCardReady()) return success;
        try {
            IIccPhoneBook iccIpb = null;
            iccIpb = IIccPhoneBook.Stub.asInterface(ServiceManager.getService("simphonebook"));
            if (iccIpb != null) {
                ContentValues values = new ContentValues();
                // The service reads the new record contents from the newTag and newNumber keys.
                values.put("newTag", name);
                values.put("newNumber", number);
                success = iccIpb.updateAdnRecordsInEfByIndexForSubscriber(
                        SubscriptionManager.getDefaultSubscriptionId(), efType, values, index, pin2);
            }
        } catch (RemoteException ex) {
            // ignore it
            AtCommandLogUtil.loge("ATCMD", ex.toString());
        }
        AtCommandLogUtil.logd("ATCMD", "addIccRecordWithIndexToEf: " + success);
        return success;
    }

    /**
     * Fetches all records of the given EF from the SIM phonebook service; returns null when the
     * SIM is not ready, the service is absent or the call throws, so callers must check for null.
     */
    private List<AdnRecord> loadFromEf(int efType) {
        List<AdnRecord> records = null;

        AtCommandLogUtil.logd("ATCMD", "loadFromEf: efType=" + efType);
        if (!IsSimCardReady()) return records;

        try {
            IIccPhoneBook iccIpb = null;
            iccIpb = IIccPhoneBook.Stub.asInterface(ServiceManager.getService("simphonebook"));
            if (iccIpb != null) {
                records = iccIpb.getAdnRecordsInEf(efType);
            }
        } catch (RemoteException ex) {
            // ignore it
            AtCommandLogUtil.loge("ATCMD", ex.toString());
        }
        return records;
    }

    /**
     * Clears a SIM record by updating it to an empty tag and number at the index, on the default
     * subscription and without PIN2. Returns the service's success flag, or false when the SIM is
     * not ready, no service is found or a RemoteException is thrown.
     */
    private boolean deleteIccRecordFromEfWithIndex(int efType, int index) {
        boolean success = false;

        AtCommandLogUtil.logd("ATCMD", "deleteIccRecordFromEfWithIndex: " + "efType=" + efType
                    + ", index=" + index);
        if (!IsSimCardReady()) return success;

        try {
            IIccPhoneBook iccIpb = null;
            iccIpb = IIccPhoneBook.Stub.asInterface(ServiceManager.getService("simphonebook"));
            if (iccIpb != null) {
                ContentValues values = new ContentValues();
                values.put("newTag", "");
                values.put("newNumber", "");
                success = iccIpb.updateAdnRecordsInEfByIndexForSubscriber(
                        SubscriptionManager.getDefaultSubscriptionId(), efType, values, index, null);
            }
        } catch (RemoteException ex) {
            // ignore it
            AtCommandLogUtil.loge("ATCMD", ex.toString());
        }
        AtCommandLogUtil.logd("ATCMD", "deleteIccRecordFromEfWithIndex: " + success);
        return success;
    }

    /**
     * Returns 0 for a usable index, -2 when it falls outside the range for the current storage and
     * -1 when the range cannot be determined. For SIM storage with 250 records, 1 and 250 pass
     * while 0 and 251 give -2; phone storage rejects only values below 1.
     */
    private int checkIndex(int index) {
        int mStorageType = (Integer) modembase.getShareData(ModemBase.ShareDataKey.KEY_CPBS, 0);
        int Max_AD_Count;
        int result = 0;
        switch (mStorageType) {
            case 0:
                if (index < mMin_ME_index) {
                    result = -2;
                }
                break;
            case 1:
                // Each check queries the SIM again, so the range follows the card currently
                // present.
                Max_AD_Count = getADNRecordCount();
                if (Max_AD_Count < 0) {
                    result = -1;
                    break;
                }
                if (!(index >= mMin_AD_index && index <= mMin_AD_index + Max_AD_Count - 1)) {
                    result = -2;
                }
                break;
            default:
                result = -1;
                break;
        }
        return result;
    }

    /**
     * get the record number.
     *
     * @return the record number of a adnrecord.
     */
    private int getRecordNumber(AdnRecord record) {
        // Serializes the record into a temporary Parcel and reads back its first two ints, taken
        // as the EF id and the record number; this depends on the order in which AdnRecord writes
        // its fields.
        Parcel p = Parcel.obtain();
        record.writeToParcel(p, 0);
        // Rewinds to the start so the reads see the data just written.
        p.setDataPosition(0);
        int efid = p.readInt();
        int recordnumber = p.readInt();
        AtCommandLogUtil.logd("ATCMD", "the eif is " + efid + ",get record " + "number is "
                + recordnumber);
        // Returns the Parcel to the pool; it must not be touched afterwards.
        p.recycle();
        return recordnumber;
    }

    /**
     * True only when the default TelephonyManager reports SIM_STATE_READY; every SIM path here
     * checks this before contacting the phonebook service.
     */
    boolean IsSimCardReady() {
        return TelephonyManager.SIM_STATE_READY == TelephonyManager.getDefault().getSimState();
    }

    /**
     * update or insert records in people table with fixed id.
     *
     * @param peopleId new record id
     * @param name new name for this record
     * @param phoneNumber new phone number for this record
     * @return 0 if success or -1 if failed
     */
    private int createContactsWithFixedId(long peopleId, String name, String phoneNumber) {
        // Looks up the raw contact whose id equals peopleId, reading only its deleted flag.
        Cursor mCursor = modembase.contentReslv.query(ContactsContract.RawContacts.CONTENT_URI,
                new String[] {
                    ContactsContract.RawContacts.DELETED
                },
                ContactsContract.Data._ID + "=" + peopleId,
                null, null);

        int ret = 0;
        // An existing raw contact, even one marked deleted, is reused: a deleted flag of 1 is
        // cleared first, then the name is updated or added, and the number only if the name step
        // succeeded.
        if (mCursor != null && mCursor.moveToFirst()) {
            AtCommandLogUtil.logd("ATCMD", "Here has a people record");
            int deleted = mCursor.getInt(mCursor
                    .getColumnIndex(ContactsContract.RawContacts.DELETED));
            AtCommandLogUtil.logd("ATCMD", "this record deleted status is " + deleted);
            mCursor.close();

            if (deleted == 1) {
                ContentValues values = new ContentValues();
                values.put(ContactsContract.RawContacts.DELETED, 0);
                int result = modembase.contentReslv.update(
                        ContactsContract.RawContacts.CONTENT_URI, values, ContactsContract.Data._ID
                                + "=" + peopleId, null);
                // update returns a row count, so only a negative value counts as failure.
                if (result < 0) {
                    return -1;
                }
            }

            ret = updateOrAddPeopleName(peopleId, name);
            if (ret == 0) {
                ret = updateOrAddPhoneNumber(peopleId, phoneNumber);
            }
        } else {
            AtCommandLogUtil.logd("ATCMD",
                    "Here has no people record,should insert one with the special peopleId");
            if (mCursor != null) {
                mCursor.close();
            }
            // With no such raw contact, an empty person is inserted to obtain a new raw contact,
            // whose id is then rewritten to peopleId. For example, a request for index 7 that
            // receives generated id 12 renumbers raw contact 12 to 7 before the name and number
            // rows are added under 7.
            Uri myContacts = Contacts.People.CONTENT_URI;
            ContentValues values = new ContentValues();
            Uri retUri = modembase.contentReslv.insert(myContacts, values);
            if (retUri == null) {
                ret = -1;
            } else {
                long id = ContentUris.parseId(retUri);
                AtCommandLogUtil.logd("ATCMD", "first create raw contact id is " + id);
                // When the generated id already equals peopleId, short-circuit evaluation skips
                // the renumbering.
                if (id != peopleId && -1 == updatePeopleId(id, peopleId)) {
                    ret = -1;
                } else if (-1 == insertNameWithFixedPeopleId(peopleId, name)) {
                    ret = -1;
                } else if (-1 == insertPhoneNumberWithFixedPeopleId(peopleId, phoneNumber)) {
                    ret = -1;
                }
            }
        }
        return ret;
    }

    /**
     * update or insert phone number into one record.
     *
     * @param peopleId target record id
     * @param PhoneNumber new phone number for this record
     * @return 0 if success or -1 if failed
     */
    private int updateOrAddPhoneNumber(long peopleId, String PhoneNumber) {
        // Chooses which phone data row of the raw contact to overwrite: the first row if it is
        // primary, otherwise the last primary row among the rest, falling back to the first row
        // when none is primary. For rows (30, not primary) and (31, primary), row 31 is updated;
        // with no phone rows, a new primary mobile number is inserted instead.
        long dataIdOfPhoneNumber = -1;
        int isPrimary = 0;
        Cursor mCursor = modembase.contentReslv.query(
                android.provider.ContactsContract.Data.CONTENT_URI, new String[] {
                    ContactsContract.Data._ID, Phone.NUMBER, Phone.IS_PRIMARY
                }, ContactsContract.Data.RAW_CONTACT_ID + "="
                        + peopleId + " AND " + "mimetype" + "=\""
                        + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "\"", null,
                        null);
        if (mCursor != null) {
            try {
                if (mCursor.moveToFirst()) {
                    dataIdOfPhoneNumber = mCursor.getInt(mCursor
                            .getColumnIndex(ContactsContract.Data._ID));
                    isPrimary =
                            mCursor.getInt(mCursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.IS_PRIMARY));
                    if (isPrimary == 0) {
                        while (mCursor.moveToNext()) {
                            isPrimary =
                                    mCursor
                                            .getInt(mCursor
                                                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.IS_PRIMARY));
                            if (isPrimary == 1) {
                                dataIdOfPhoneNumber =
                                        mCursor
                                                .getInt(mCursor
                                                        .getColumnIndex(ContactsContract.Data._ID));
                            }
                        }
                    }
                }
            } finally {
                // The cursor is closed in finally, so it is released even if a column read throws.
                mCursor.close();
            }
        }

        int ret = -1;
        if (dataIdOfPhoneNumber == -1) {
            ret = insertPhoneNumberWithFixedPeopleId(peopleId, PhoneNumber);
        } else {
            ContentValues values = new ContentValues();
            values.put(Phone.NUMBER, PhoneNumber);
            int result = modembase.contentReslv.update(ContactsContract.Data.CONTENT_URI, values,
                    ContactsContract.Data._ID + " = " + dataIdOfPhoneNumber, null);
            if (result >= 0) {
                ret = 0;
            }
        }
        return ret;
    }

    /**
     * update or insert name into one record.
     *
     * @param people_id target record id
     * @param name new name for this record
     * @return 0 if success or -1 if failed
     */
    private int updateOrAddPeopleName(long people_id, String name) {
        // Only the first structured-name row is changed when several exist; with none, a new name
        // row is inserted.
        AtCommandLogUtil.logd("ATCMD", "Enter updateOrAddPeopleName,people_is is " + people_id);
        Cursor mCursor = modembase.contentReslv.query(
                android.provider.ContactsContract.Data.CONTENT_URI,
                new String[] {
                    ContactsContract.Data._ID
                }, ContactsContract.Data.RAW_CONTACT_ID + "=" + people_id
                + " AND " + "mimetype" + "=\""
                + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "\"",
                null, null);
        int ret = -1;
        if (mCursor != null && mCursor.moveToFirst()) {
            AtCommandLogUtil.logd("ATCMD", "the people has name record now,so update only");

            int data_id = mCursor.getInt(mCursor
                    .getColumnIndex(ContactsContract.Data._ID));

            // The cursor is closed before the update, so it is not held across the write.
            mCursor.close();

            ContentValues values = new ContentValues();
            values.put(StructuredName.DISPLAY_NAME, name);
            int result = modembase.contentReslv.update(ContactsContract.Data.CONTENT_URI, values,
                    ContactsContract.Data._ID + " = " + data_id, null);
            if (result >= 0) {
                ret = 0;
            }
        } else {
            if (mCursor != null) {
                mCursor.close();
            }
            ret = insertNameWithFixedPeopleId(people_id, name);
        }
        return ret;
    }

    /**
     * update record id from old id to new id.
     *
     * @param oldId original record id
     * @param newId new id for target record
     * @return 0 if success or -1 if failed
     */
    private int updatePeopleId(long oldId, long newId) {
        // Rewrites the _id column of raw contact oldId to newId through a parameterized selection;
        // any row count other than -1, including zero when oldId matches nothing, returns 0.
        AtCommandLogUtil.logd("ATCMD", "enter updatePeopleId ,old id is " + oldId + ",new id is "
                + newId);
        ContentValues values = new ContentValues();
        values.put(ContactsContract.RawContacts._ID, newId);

        String where = ContactsContract.Data._ID + "=?";
        String[] selectionArgs = {
            String.valueOf(oldId)
        };
        int ret = modembase.contentReslv.update(
                ContactsContract.RawContacts.CONTENT_URI, values, where, selectionArgs);
        if (ret == - 1) {
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * insert name for one record with certain id.
     *
     * @param peopleId target record id
     * @param name new name for target record
     * @return 0 if success or -1 if failed
     */
    private int insertNameWithFixedPeopleId(long peopleId, String name) {
        AtCommandLogUtil.logd("ATCMD", "Enter insertNameWithFixedPeopleId, peopleId is "
                + peopleId);
        // Creates a structured-name data row attached to raw contact peopleId; the MIMETYPE value
        // is what updateOrAddPeopleName later matches to find this row.
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, peopleId);
        values.put(StructuredName.DISPLAY_NAME, name);
        values.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        Uri resultUri = modembase.contentReslv.insert(
                ContactsContract.Data.CONTENT_URI, values);
        if (resultUri == null) {
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * insert phone number for one record with certain id.
     *
     * @param peopleId target record id
     * @param PhoneNumber new phone number for target record
     * @return 0 if success or -1 if failed
     */
    private int insertPhoneNumberWithFixedPeopleId(long peopleId, String PhoneNumber) {
        AtCommandLogUtil.logd("ATCMD", "enter insertPhoneNumberWithFixedPeopleId");
        // Inserts through the legacy Contacts.Phones table, linked by PERSON_ID to the given id
        // and stored as primary and mobile; a null URI from insert becomes -1.
        Uri phoneUri = Contacts.Phones.CONTENT_URI;
        ContentValues values = new ContentValues();
        values.put(Contacts.Phones.PERSON_ID, Long.valueOf(peopleId));
        values.put(Contacts.Phones.ISPRIMARY, Integer.valueOf(1));
        values.put(Contacts.Phones.NUMBER, PhoneNumber);
        values.put(Contacts.Phones.TYPE, Integer.valueOf(Contacts.Phones.TYPE_MOBILE));
        Uri resultUri = modembase.contentReslv.insert(phoneUri, values);
        if (resultUri == null) {
            return -1;
        } else {
            return 0;
        }
    }
}
