/*
 * Deletes a stored SMS by index and lists the indexes that exist, working on whichever storage
 * AtSmsUtil reports as memory 1. Both commands fetch that storage name first and answer
 * CMS_UNKNOWN when it is null. A name equal to the quoted string "SM" routes to the SM helpers,
 * and any other name to the ME helpers. The AtSmsUtil helpers return -1 for success; any other
 * value is a CMS error code passed straight back as the result.
 */
package com.motorola.atcmd.Extension;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.AtErrorCode;
import com.motorola.atcmd.base.AtSmsUtil;
import com.motorola.atcmd.base.ModemBase;

import java.util.ArrayList;

/**
 * <p>Following command are handled here:
 * <UL>
 * <LI>+CMGD=<index></LI>
 * <LI>+CMGD=?</LI>
 * </UL>
 */

public class AtCMGD extends AtCommandHandler {
    private AtSmsUtil AtSmsUtilApi;

    public AtCMGD(ModemBase mb){
        super(mb);

        modembase.getAtParser().register("+CMGD", this);
        mArgRegularExpr = "\\d+";
        AtSmsUtilApi =  AtSmsUtil.getInstance();
    }

    public AtCommandResult handleSetCommand(Object[] args) {
        int error, index;

        index = Integer.parseInt(args[0].toString());
        String mem1 = AtSmsUtilApi.getSmsMessageStorageName(1);
        if(null == mem1)
            return new AtCommandResult(AtErrorCode.CMS_UNKNOWN);

        AtSmsUtil.SmsStorageCapacity Mem1capacity = new AtSmsUtil.SmsStorageCapacity(mem1);
        // Fills Mem1capacity with the storage's figures so the index can be bounded by its total.
        if(-1 != (error = AtSmsUtilApi.getSmsMessageStorageCapacity(modembase,Mem1capacity)))
            return new AtCommandResult(AtErrorCode.valueOf(
                    AtErrorCode.ErrorType.CMS_ERROR, error));

        // Only indexes above the storage total are refused here, with CMS error 321; for example,
        // total 30 rejects 31 but passes 30 on to the delete helper.
        if(index > Mem1capacity.total)
            return new AtCommandResult(AtErrorCode.valueOf(AtErrorCode.ErrorType.
                    CMS_ERROR,321));

        if(mem1.equals("\"SM\""))
            error = AtSmsUtilApi.deleteMessageFromSM(modembase, index);
        else
            error = AtSmsUtilApi.deleteMessageFromME(modembase, index);

        if(-1 != error)
            return new AtCommandResult(AtErrorCode.valueOf(
                    AtErrorCode.ErrorType.CMS_ERROR, error));
        else
            return new AtCommandResult(AtCommandResult.OK);
    }

    public AtCommandResult handleTestCommand() {
        String mem1 = AtSmsUtilApi.getSmsMessageStorageName(1);
        if(null == mem1)
            return new AtCommandResult(AtErrorCode.CMS_UNKNOWN);

        // Filled by the helper, and only read when it reports -1.
        ArrayList<Integer> SmsIndexs = new ArrayList<Integer>();
        int error;
        if(mem1.equals("\"SM\"")) {
            error = AtSmsUtilApi.getAllSmsIndexsFromSM(modembase, SmsIndexs);
        }
        else {
            error = AtSmsUtilApi.getAllSmsIndexsFromME(modembase, SmsIndexs);
        }

        if(-1 != error)
            return new AtCommandResult(AtErrorCode.valueOf(
                    AtErrorCode.ErrorType.CMS_ERROR, error));
        else {
            AtCommandResult res = new AtCommandResult(AtCommandResult.OK);
            StringBuffer indexsStr = new StringBuffer();

            // Consecutive indexes are collapsed into ranges, e.g. (1-3,5)
            if (SmsIndexs.size() > 0) {
                indexsStr.append("(");
                int baseIndex = SmsIndexs.get(0);
                int lastIndex = SmsIndexs.get(0);
                indexsStr.append(baseIndex);

                // Ranges are detected only between neighbours in list order. Example with [2,4,5]:
                // "(2" is written first; 4 is not 2+1, so ",4" is appended; 5 extends the run and
                // is the last entry, so "-5" is appended, giving "(2,4-5)".
                for (int i = 1; i < SmsIndexs.size(); i++) {
                    int Index = SmsIndexs.get(i);
                    if (Index == lastIndex + 1) {
                        lastIndex++;
                        // A run that reaches the end of the list is closed here, because no later
                        // non-consecutive entry will close it.
                        if (i == SmsIndexs.size() - 1) {
                            indexsStr.append("-");
                            indexsStr.append(lastIndex);
                        }
                    } else {
                        // A run longer than one index is closed with "-last" before the next group
                        // starts; a single index gets no suffix.
                        if (lastIndex > baseIndex) {
                            indexsStr.append("-");
                            indexsStr.append(lastIndex);
                        }
                        baseIndex = lastIndex = Index;
                        indexsStr.append(",");
                        indexsStr.append(baseIndex);
                    }
                }

                indexsStr.append(")");
            } else {
                indexsStr.append("()");
            }

            res.addResponse("+CMGD: " + indexsStr.toString());

            return res;
        }
    }
}
