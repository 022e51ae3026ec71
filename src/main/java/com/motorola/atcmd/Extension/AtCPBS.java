/*
 * Handles +CPBS, which selects and reports the phonebook storage. A set command maps "SM" to 1 and
 * "ME" to 0 and stores the value under the shared-data key KEY_CPBS, where AtCPBR reads it. A read
 * command reloads that key and reports the storage, the used count and the total. For ME, the used
 * count is the number of non-deleted raw contacts against a fixed total of 4096. For SM, it is the
 * number of rows from the icc adn provider against the ADN record count from the simphonebook
 * service. The test command lists the two choices.
 */
package com.motorola.atcmd.Extension;

import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.IIccPhoneBook;
import com.android.internal.telephony.uicc.IccConstants;
import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.ModemBase;

public class AtCPBS extends AtCommandHandler{
    /**
     * Holds 1 for SM and 0 for ME. parseArgs sets it, and handleReadCommand overwrites it from
     * shared data.
     */
    private int mStorageType;
    /**
     * Projection for the SIM query; only the number of rows returned is used.
     */
    private static String[] CONTACT_COLUMNS_ON_SIM = { "name", "number" };
    private int mTotal=0;
    public AtCPBS(ModemBase currModem)
    {
        super(currModem);
        modembase.getAtParser().register("+CPBS",this);
        // The quotes are part of the pattern, so the argument must arrive quoted.
        mArgRegularExpr = "\"SM\"|\"ME\"";
    }
    /**
     * Returns 0 on success and -1 otherwise. Any argument count other than one also returns -1 and
     * leaves mStorageType unchanged. matches() requires the whole string to equal the quoted name.
     */
    private int parseArgs(Object[] objs)
    {
        int result = -1;
        String tempArg;

        if (1 == objs.length) {
            tempArg = objs[0].toString();
            if (tempArg.matches("\"SM\"")) {
                mStorageType = 1;
            } else if (tempArg.matches("\"ME\"")) {
                mStorageType = 0;
            } else {
                return result;
            }
            result = 0;
        }

        return result;
    }
    public AtCommandResult handleSetCommand(Object[] args)
    {
        AtCommandLogUtil.logd("ATCMD", "Enter handleSetCommand");
        int err;
        AtCommandResult result;
        err = parseArgs(args);
        if (err != 0){
            result = new AtCommandResult(AtCommandResult.ERROR);
        } else {
            // The value is published only after a successful parse, so a failed +CPBS keeps the
            // previous selection for later +CPBR and +CPBS commands.
            modembase.setShareData(ModemBase.ShareDataKey.KEY_CPBS, mStorageType);
            result = new AtCommandResult(AtCommandResult.OK);
        }
        return result;
    }

    public AtCommandResult handleReadCommand()
    {
        AtCommandLogUtil.logd("ATCMD", "Enter handleReadCommand");
        AtCommandResult result;
        // Defaults to 0 (ME) when no storage has been set.
        mStorageType =(Integer) modembase.getShareData(ModemBase.ShareDataKey.KEY_CPBS,0);

        switch(mStorageType)
        {
        case 0:
            mTotal = getMERecordCount();
            if( mTotal < 0)
            {
                result = new AtCommandResult(AtCommandResult.ERROR);
            }else
            {
                Uri dstUri = ContactsContract.RawContacts.CONTENT_URI;
                Cursor mCursor = modembase.contentReslv.query(dstUri,
                                                          new String[]{ContactsContract.RawContacts._ID},
                                                          "deleted=0",null,null);
                if(mCursor == null)
                {
                    result = new AtCommandResult(AtCommandResult.ERROR);
                }
                else
                {
                    // With an empty cursor the used count is 0; for example, the response is
                    // "+CPBS: "ME",0,4096".
                    if(mCursor.moveToFirst() == false)
                    {
                        mCursor.close();
                        String strResp1 = "+CPBS: "
                                        +"\"ME\""
                                        +","
                                        +"0"
                                        +","
                                        +mTotal;
                        result = new AtCommandResult(strResp1);

                    }else
                    {
                        // Counts every non-deleted raw contact; for example, 12 contacts give
                        // "+CPBS: "ME",12,4096".
                        int used = mCursor.getCount();
                        mCursor.close();

                        String strResp2 = "+CPBS: "
                                        +"\"ME\""
                                        +","
                                        +used
                                        +","
                                        +mTotal;
                        result= new AtCommandResult(strResp2);
                    }
                }
            }
            break;
        case 1:
            // Returns -1 when the SIM is not ready or the service fails, which yields ERROR.
            mTotal = getADNRecordCount();
            if(mTotal < 0)
            {

                result = new AtCommandResult(AtCommandResult.ERROR);
            } else
            {
                Uri dstUri = Uri.parse("content://icc/adn/");
                AtCommandLogUtil.logd("ATCMD", "start query Adn");
                Cursor mCursor = modembase.contentReslv.query(dstUri,
                                                            CONTACT_COLUMNS_ON_SIM,
                                                            null,null,null);
                AtCommandLogUtil.logd("ATCMD", "end query Adn");
                if(mCursor == null)
                {
                    AtCommandLogUtil.logd("ATCMD", "query Adn mCursor is null");
                    result = new AtCommandResult(AtCommandResult.ERROR);
                }else
                {

                    if(mCursor.moveToFirst()==false)
                    {
                        mCursor.close();
                        String strResp1 = "+CPBS: "
                                        +"\"SM\""
                                        +","
                                        +"0"
                                        +","
                                        +mTotal;
                        result = new AtCommandResult(strResp1);
                    }
                    else
                    {

                        // The row count is the used value; for example, 37 rows out of 250 records
                        // give "+CPBS: "SM",37,250".
                        int used = mCursor.getCount();
                        mCursor.close();

                        String strResp2 = "+CPBS: "
                                        +"\"SM\""
                                        +","
                                        +used
                                        +","
                                        +mTotal;
                        result = new AtCommandResult(strResp2);
                    }
                }
            }
            break;
        default:
            result = new AtCommandResult(AtCommandResult.ERROR);
            break;
        }
        return result;
    }
    public AtCommandResult handleTestCommand()
    {
        return new AtCommandResult("+CPBS: (\"SM\",\"ME\")");
    }
    /**
     * Takes the third element of getAdnRecordsSize for EF_ADN as the total. It returns -1 when the
     * SIM is not READY, the service is missing, the array is null, or the call throws.
     */
    private int getADNRecordCount()
    {
        int count=-1;
        AtCommandLogUtil.logd("ATCMD", "Enter getADNRecordCount");
        if(IsSimCardReady())
        {
            IIccPhoneBook simIpb;
            try{
            simIpb = IIccPhoneBook.Stub.asInterface(ServiceManager.getService("simphonebook"));
            if(simIpb != null)
            {
                AtCommandLogUtil.logd("ATCMD", "getADNRecordCount get simphonebook service ok");
                int[] size = simIpb.getAdnRecordsSize(IccConstants.EF_ADN);
                AtCommandLogUtil.logd("ATCMD", "getADNRecordCount getAdnRecordsSize ok");
                if(null != size)
                {
                count = size[2];
                }

            }
            }catch(RemoteException e)
            {
                AtCommandLogUtil.logd("ATCMD", "getADNRecordCount excecption");
            }
        }

        return count;
    }
    /**
     * A constant total for ME, matching the "(1-4096)" range that the +CPBR test command reports.
     */
    private int getMERecordCount()
    {
        AtCommandLogUtil.logd("ATCMD", "Enter getMERecordCount");
        //fixed maximum for the phone storage
        return 4096;
    }
    /**
     * Only SIM_STATE_READY counts as ready; any other state makes the SM read return ERROR.
     */
    boolean IsSimCardReady()
    {
        boolean result = false;
        TelephonyManager mTelephonyMgr = TelephonyManager.getDefault();
        int simState =  mTelephonyMgr.getSimState();
        result = TelephonyManager.SIM_STATE_READY==simState;
        return result;
    }
}
