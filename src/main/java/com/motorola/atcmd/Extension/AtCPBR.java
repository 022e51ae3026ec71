/*
 * Answers +CPBR phonebook reads from whichever storage +CPBS last stored under the shared-data key
 * KEY_CPBS: 0 reads the phone's contacts provider and 1 reads the SIM ADN file. A set command
 * reloads mStorageType, validates the index or range with checkIndex, fetches entries through
 * getSingleContact or getContactData, and formats each one as a response line with
 * FormatOutPutEntry. SIM data comes from the "simphonebook" IIccPhoneBook service, and only while
 * the SIM state is READY. The test command reports the valid index range and field lengths. The
 * helpers read mStorageType, so each command must refresh it before calling them.
 */
package com.motorola.atcmd.Extension;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;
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

import java.util.ArrayList;
import java.util.List;

public class AtCPBR extends AtCommandHandler {
    /**
     * Plain holder for one output entry. On the SIM path, telphoneNumberType stays 0 when the
     * number is empty, but FormatOutPutEntry never prints the type in that case.
     */
    private class contact_record {
        public String telphoneNumber;
        public String name;
        public int telphoneNumberType;
        public int index;

    }
    /**
     * checkIndex tests ME indexes only against this lower bound; there is no upper limit for ME.
     */
    private int mMin_ME_index=1;//ME minimum index is 1
    private int mMin_AD_index=1;//AD minimum index is 1
    /**
     * 0 means ME and 1 means SIM. It is reloaded from KEY_CPBS at the start of handleSetCommand
     * and handleTestCommand, and checkIndex, getSingleContact and getContactData all branch on it.
     */
    private int mStorageType;
    public AtCPBR(ModemBase currModem) {
        super(currModem);

        modembase.getAtParser().register("+CPBR", this);
        // Accepts either one index or "from,to". At most nine digits stays below
        // Integer.MAX_VALUE, so Integer.parseInt cannot overflow on a matching argument.
        mArgRegularExpr = "\\d{1,9}|\\d{1,9},\\d{1,9}";
    }
    public AtCommandResult handleSetCommand(Object[] args)
    {
        AtCommandLogUtil.logd("ATCMD", "Enter handleSetCommand");
        //bellow to get the current phonebook
        mStorageType =(Integer) modembase.getShareData(ModemBase.ShareDataKey.KEY_CPBS,0);
        // Starts as a bare OK, so a valid index that holds no entry produces OK with no +CPBR
        // line.
        AtCommandResult result = new AtCommandResult(AtCommandResult.OK);
        //handle single command
        if(args.length==1)
        {
        int index = Integer.parseInt(args[0].toString());
        contact_record record;
        if(index < 0)
        {
            result = new AtCommandResult(AtErrorCode.CME_INVALID_INDEX);
        }
        else{
            // checkIndex returns 0 for a valid index, -2 for an out-of-range index (reported as
            // CME invalid index), and -1 when the storage is unknown or the SIM size cannot be
            // read (reported as plain ERROR).
            int status = checkIndex(index);
            if(0 != status)
            {
                if(-2 == status)
                {
                    result = new AtCommandResult(AtErrorCode.CME_INVALID_INDEX);
                }
                else
                {
                    result = new AtCommandResult(AtCommandResult.ERROR);
                }
            }//the index is valid
            else{

                // null means nothing is stored at that index; the result stays OK without a line.
                record = getSingleContact(index);
                if(null != record)
                {
                String Entry = FormatOutPutEntry(record);
                result.addResponse(Entry);
                }
            }
        }
        }
        else{
            int index_from= Integer.parseInt(args[0].toString());
            int index_to = Integer.parseInt(args[1].toString());

            //invalid index
            if(index_from < 0  || index_to < 0)
            {
                result = new AtCommandResult(AtErrorCode.CME_INVALID_INDEX);
            }
            else{
                 int status = checkIndex(index_from);
                 if(0 != status)//invalid
                 {
                     if(-2 == status)
                     {
                         result = new AtCommandResult(AtErrorCode.CME_INVALID_INDEX);
                     }
                     else
                     {
                         result = new AtCommandResult(AtCommandResult.ERROR);
                     }
                 }//the first index is valid
                 else{
                     //below to check the second index
                     status = checkIndex(index_to);
                     if(0 != status)
                     {
                         if(-2 == status)
                         {
                             result = new AtCommandResult(AtErrorCode.CME_INVALID_INDEX);
                         }
                         else
                         {
                             result = new AtCommandResult(AtCommandResult.ERROR);
                         }
                     }
                     else{

                         // For a reversed range only the first index is read; for example "5,2"
                         // returns at most entry 5.
                         if(index_from > index_to)
                         {
                             contact_record record = this.getSingleContact(index_from);
                             //the index has existed
                             if(null != record)
                             {
                             String Entry = FormatOutPutEntry(record);
                             result.addResponse(Entry);
                             }
                         }
                         else{
                             //in the category
                             ArrayList<contact_record> records = this.getContactData(index_from,index_to);
                             if(records != null)
                             {
                                 for(int i=0;i<records.size();i++)
                                 {
                                     String Entry = FormatOutPutEntry(records.get(i));
                                     result.addResponse(Entry);
                                 }
                             }
                         }
                     }
                 }
            }
        }
        return result;
    }
    //get Entry according to the record
    private String FormatOutPutEntry(contact_record record)
    {
        //index
        String output = "+CPBR: " + record.index + ",";
        //number
        if(record.telphoneNumber.length() != 0)
        {
            output += "\""+ record.telphoneNumber  + "\"";
            output += ","+record.telphoneNumberType +",";
        }
        else{
            output += ",,";
        }
        //name
        if(record.name.length() !=0 )
        {
             // The name is left out entirely when empty; otherwise it goes through
             // AtCharSetUtil.encodeLocalized using the modem's settings.
             output += AtCharSetUtil.encodeLocalized(record.name,true, modembase);
        }

        return output;
    }
    /**
     * Starts at -1, so an unknown storage type or a failed SIM size lookup both fall through as
     * -1.
     */
    private int checkIndex(int index)
    {
        int result_status = -1;
        AtCommandLogUtil.logd("ATCMD", "checkIndex the index is " + index );
        switch(mStorageType)
        {
        case 0://ME
        {

            if(index < mMin_ME_index)
            {
                result_status = -2;
            }
            else{
                result_status = 0;
            }
        }
        break;
        case 1://adn
        {
            // This value is -1 when the SIM is not ready or the service call fails, which leaves
            // result_status at -1.
            int Max_AD_Count = getADNRecordCount();
            if(Max_AD_Count >=0)
            {
                // Valid SIM indexes run from 1 to the record count. For example, with 250 records,
                // 1 through 250 return 0, while 0 or 251 return -2.
                if(index<mMin_AD_index || index >mMin_AD_index + Max_AD_Count -1)
                {
                    result_status = -2;
                }
                else{
                    result_status = 0;
                }
            }
        }
        break;
        default:
        break;
        }
        return result_status;
    }
    //get colume information from SIM or local according to the index
    private contact_record getSingleContact(int index)
    {
        contact_record record = null;
        contact_record PhonePbrecord = new contact_record();
        switch (mStorageType) {
            case 0://from mobile,ME
              {
                Uri desuri = ContactsContract.RawContacts.CONTENT_URI;
                // Only a non-deleted raw contact with exactly this _ID counts; the cursor is used
                // only to test that the contact exists.
                Cursor mCursor = modembase.contentReslv.query(desuri,new String[]{ContactsContract.RawContacts._ID},"deleted=0 AND _id="+index ,null,null);
                if(mCursor != null)
                {
                    if(mCursor.moveToFirst()==false)
                    {
                        mCursor.close();
                    }
                    else{
                        PhonePbrecord.name = getDisplayName(index);
                        PhonePbrecord.telphoneNumber = getDefaultPhoneNumber(index);
                        // Only "+" followed by digits counts as international (TOA 145). "+4412"
                        // is international, while "0044..." or "+44 12" get TOA_Unknown (129).
                        if(PhonePbrecord.telphoneNumber.matches("(\\+)(\\d+)"))
                        {
                        PhonePbrecord.telphoneNumberType = PhoneNumberUtils.TOA_International;
                        }
                        else{
                        PhonePbrecord.telphoneNumberType = PhoneNumberUtils.TOA_Unknown;
                        }
                        PhonePbrecord.index = index;
                        mCursor.close();
                        record = PhonePbrecord;
                    }
                }
              }
                break;
            case 1://from SIM
              {
                  // The whole ADN file is fetched on every call; null when the SIM is not ready or
                  // the service is unavailable.
                  List<AdnRecord> records = loadFromEf(IccConstants.EF_ADN);
                  if (records != null) {
                      for (int pos=0;pos<records.size();pos++)
                      {
                          // Compares against the record number read back through a Parcel, so gaps
                          // in the list do not shift indexes.
                          if(index == this.getRecordNumber(records.get(pos)))
                          {
                              record = new contact_record();
                              record.index = index;
                              record.name = records.get(pos).getAlphaTag();
                              record.telphoneNumber = records.get(pos).getNumber();
                              //bellow logic is for that the number and name both can be empty
                              if(record.telphoneNumber.length() != 0)
                              {
                              if(record.telphoneNumber.matches("(\\+)(\\d+)"))
                              {
                                  record.telphoneNumberType = PhoneNumberUtils.TOA_International;
                              }
                              else{
                                 record.telphoneNumberType = PhoneNumberUtils.TOA_Unknown;
                              }
                              }
                              // Stops at the first record carrying this number.
                              break;
                          }
                      }
                 }
               }
                 break;
            default:
                break;

        }
        return record;
    }
    //In the category
    ArrayList<contact_record> getContactData(int index_from,int index_to)
    {
        AtCommandLogUtil.logd("ATCMD", "enter getContactData(" + index_from +"-" +index_to + ")");
       ArrayList<contact_record> recordsList ;
       if(index_to < index_from)
       {
           recordsList = null;
       }
       else{
           recordsList = new ArrayList<contact_record>();
       switch(mStorageType)
       {
       case 0://from mobile
       {
           AtCommandLogUtil.logd("ATCMD", "try to get M phone book from "+ index_from + "to "+index_to);
           Uri desuri = ContactsContract.RawContacts.CONTENT_URI;
           Cursor mCursor = modembase.contentReslv.query(desuri,new String[]{ContactsContract.RawContacts._ID},"deleted=0",null,null);
           if(mCursor == null)
           {
               recordsList=null;
           }
           else{
           if(mCursor.moveToFirst() == false)
           {
               mCursor.close();
               recordsList=null;
           }
           else{
           do
           {
               // Contacts._ID and RawContacts._ID both name the "_id" column, so this reads the
               // one projected column.
               int peopleId = mCursor.getInt(mCursor.getColumnIndex(ContactsContract.Contacts._ID));
               AtCommandLogUtil.logd("ATCMD", "try to get people "+ peopleId +" information");
               //the people ID is within the requested range
               if(index_from<=peopleId && index_to >= peopleId)
               {
                   contact_record PhonePbrecord = new contact_record();
                   PhonePbrecord.name = getDisplayName(peopleId);
                   PhonePbrecord.telphoneNumber = getDefaultPhoneNumber(peopleId);
                   PhonePbrecord.index = peopleId;
                   if(PhonePbrecord.telphoneNumber.matches("(\\+)(\\d+)"))
                   {
                       PhonePbrecord.telphoneNumberType = PhoneNumberUtils.TOA_International;
                   }
                   else{
                       PhonePbrecord.telphoneNumberType = PhoneNumberUtils.TOA_Unknown;
                   }
                   recordsList.add(PhonePbrecord);
               }
           }while(mCursor.moveToNext());
           mCursor.close();
           }
           }
       }
       break;
       case 1://from SIM
       {  AtCommandLogUtil.logd("ATCMD", "try to get sim phone book from "+ index_from + "to "+index_to);
           List<AdnRecord> records = loadFromEf(IccConstants.EF_ADN);
           if (records != null) {
                    AtCommandLogUtil.logd("ATCMD", "SIM record size is " + records.size());
                    for(int pos=0; pos<records.size();pos++)
                    {
                     //in that category
                     if(index_from<=getRecordNumber(records.get(pos)) && index_to >= this.getRecordNumber(records.get(pos)))
                     {
                         contact_record SimPbrecord = new contact_record();
                         SimPbrecord.index = this.getRecordNumber(records.get(pos));
                         SimPbrecord.name = records.get(pos).getAlphaTag();
                         SimPbrecord.telphoneNumber = records.get(pos).getNumber();
                         //bellow logic is for that the number and name both can be empty
                         if(SimPbrecord.telphoneNumber.length() != 0)
                         {
                         if(SimPbrecord.telphoneNumber.matches("(\\+)(\\d+)"))
                         {
                             SimPbrecord.telphoneNumberType = PhoneNumberUtils.TOA_International;
                         }
                         else{
                             SimPbrecord.telphoneNumberType = PhoneNumberUtils.TOA_Unknown;
                         }
                         recordsList.add(SimPbrecord);
                         }
                     }
                    }
                 }
            }
       break;
       default:
           recordsList= null;
           break;
       }
       }
       return recordsList;
    }
    //default storage type is ME
    public AtCommandResult handleTestCommand()
    {
        // Reloaded here because the test response depends on the storage currently selected.
        mStorageType =(Integer) modembase.getShareData(ModemBase.ShareDataKey.KEY_CPBS,0);
        AtCommandResult result = null;
        switch(mStorageType)
        {
        case 0:
        {
            result = new AtCommandResult(AtCommandResult.OK);
            // ME reports a fixed range and leaves both length fields empty.
            result.addResponse("+CPBR: (1-4096),,");
        }
        break;
        case 1:
        {
            int Min_AD_index = 1;
            int Max_AD_index;
            int Max_SM_NLength ;
            int Max_SM_Tlength;
            //to get Max_AD_index,Max_SM_NLength
            int Max_AD_Count = getADNRecordCount();
            Max_SM_NLength = getMaxSIMPBTelLength();
            Max_SM_Tlength = getMaxSIMPBNameLength();
            // Any negative value means the SIM is not ready or the service failed, so the command
            // returns ERROR instead of a partial range.
            if(Max_AD_Count<0 || Max_SM_NLength <0 || Max_SM_Tlength < 0){
            result = new AtCommandResult(AtCommandResult.ERROR);
            }
            else{
                // For example, 250 records with 28-byte entries give "+CPBR: (1-250),20,14".
                Max_AD_index = Min_AD_index+ Max_AD_Count -1;
                result = new AtCommandResult(AtCommandResult.OK);
                String Entry = "+CPBR: (1-"+Max_AD_index+ "),"+ Max_SM_NLength + ","+Max_SM_Tlength;
                result.addResponse(Entry);
            }
        }
        break;
        default:
            result = new AtCommandResult(AtCommandResult.ERROR);
            break;
        }
        return result;
    }
    //get max ADN records count
    private int getADNRecordCount()
    {
        int count=-1;
        if(IsSimCardReady())
        {
            IIccPhoneBook simIpb;
            try{
            simIpb = IIccPhoneBook.Stub.asInterface(ServiceManager.getService("simphonebook"));
            if(simIpb != null)
            {
                int[] size = simIpb.getAdnRecordsSize(IccConstants.EF_ADN);
                if(null != size)
                {
                count = size[2];
                }

            }
            }catch(RemoteException e)
            {
                //do nothing
            }
        }

        return count;
    }

    //get MAX SIM phonebook name length
    private int getMaxSIMPBNameLength()
    {
        int Length = -1;
         if(IsSimCardReady())
         {
            IIccPhoneBook simIpb;
            try{
            simIpb = IIccPhoneBook.Stub.asInterface(ServiceManager.getService("simphonebook"));
            if(simIpb != null)
            {
                int[] size = simIpb.getAdnRecordsSize(IccConstants.EF_ADN);
                if(null != size && size.length >= 3)
                {
                    //name length=single record length-14 bytes
                Length = size[0]-14;
                }
            }
            }catch(RemoteException e)
            {
                //do nothing
            }
         }

        return Length;
    }
    //MAX SIM number phonebook length
    private int getMaxSIMPBTelLength()
    {
       // A fixed value that is reported as the number length in the SIM test response; it is not
       // read from the card.
       return 20;
    }
    // Loads the ADN records of the given file type from the SIM
    private List<AdnRecord> loadFromEf(int efType)
    {
        List<AdnRecord> adnRecords=null;
        AtCommandLogUtil.logd("ATCMD", "loadFromEf: efType="+efType);
        if(!IsSimCardReady())
        {
            adnRecords = null;
        }
        else{
                try{
                IIccPhoneBook iccIpb = IIccPhoneBook.Stub.asInterface(ServiceManager.getService("simphonebook"));
                if(iccIpb != null)
                {
                    adnRecords = iccIpb.getAdnRecordsInEf(efType);
                }
                }catch(RemoteException ex){
                AtCommandLogUtil.loge("ATCMD",ex.toString());
                }

        }

        return adnRecords;
    }
    /**
     * Gets the record number by writing the record to a Parcel and reading back the second int.
     * This relies on writeToParcel writing the EF id first and the record number second.
     */
    private int getRecordNumber(AdnRecord record)
    {
        Parcel p=Parcel.obtain();
        record.writeToParcel(p, 0);
        // Writing leaves the position at the end, so it must be rewound before reading.
        p.setDataPosition(0);
        int recordnumber=0;
        int efid = p.readInt();
        recordnumber = p.readInt();
        AtCommandLogUtil.logd("ATCMD", "the eif is "+efid + ",get record number is "+ recordnumber);
        // Returns the Parcel to the pool; it must not be used afterwards.
        p.recycle();
        return recordnumber;
    }
    /**
     * Only SIM_STATE_READY counts, so a PIN-locked or absent card makes every SIM helper report
     * failure.
     */
    boolean IsSimCardReady()
    {
        boolean result = false;
        TelephonyManager mTelephonyMgr = TelephonyManager.getDefault();
        int simState =  mTelephonyMgr.getSimState();
        result = TelephonyManager.SIM_STATE_READY==simState;
        return result;
    }
  //get name from rawContactId
    private String getDisplayName(int rawContactId)
    {
        String mName = null;
           Cursor mCursor = modembase.contentReslv.query(ContactsContract.Data.CONTENT_URI,
                                  new String[] { ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME },
                                  ContactsContract.RawContacts.Data.RAW_CONTACT_ID +"="+rawContactId+" AND "
                                  + ContactsContract.CommonDataKinds.StructuredName.MIMETYPE
                                  + "=\"" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE+ "\"",
                                  null,null);
        if(mCursor!=null && mCursor.moveToFirst())
        {
          try
          {
              mName = mCursor.getString(
                          mCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
          }finally{
              mCursor.close();
          }
        }
        else if(mCursor!=null)
        {
            mCursor.close();
        }
        if(null == mName)
        {
            mName = "";
        }

        return mName;
    }
    //get phoneNumber from rawContactId
    private String getDefaultPhoneNumber(int rawContactId)
    {

         AtCommandLogUtil.logd("ATCMD", "enter getDefaultPhoneNumber");
         String mPhoneNumber = null;
         int isPrimary;
         Cursor mCursor = modembase.contentReslv.query(ContactsContract.Data.CONTENT_URI,
                                new String[] {
                                    Phone.NUMBER,
                                    Phone.IS_PRIMARY},
                                ContactsContract.RawContacts.Data.RAW_CONTACT_ID +"="+ rawContactId+ " AND "
                                    + ContactsContract.CommonDataKinds.Phone.MIMETYPE
                                    + "=\"" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE+ "\"",
                                                                    null,null);

         if(mCursor != null)
         {
               try
               {
                 if(mCursor.moveToFirst())
                 {
                    mPhoneNumber = mCursor.getString(mCursor.getColumnIndex(Phone.NUMBER));
                    isPrimary = mCursor.getInt(mCursor.getColumnIndex(Phone.IS_PRIMARY));

                    if(isPrimary ==0)
                    {
                         while(mCursor.moveToNext())
                         {
                             if(mCursor.getInt(mCursor.getColumnIndex(Phone.IS_PRIMARY)) == 1) {
                                  mPhoneNumber = mCursor.getString(mCursor.getColumnIndex(Phone.NUMBER));
                              }
                         }
                    }
                 }
               }finally{
                  mCursor.close();
               }
         }
         if(null == mPhoneNumber)
         {
             mPhoneNumber = "";
         }
         return mPhoneNumber;
     }

}
