/*
 * Handles the +CPMS AT command, which selects the message storages (mem1 to mem3) and reports how
 * full they are. Unlike handlers that wait for services, it registers with the parser in its
 * constructor. Storage state lives in the AtSmsUtil instance. The set command writes the parsed
 * names into its CPMS config and then asks for the capacity of each named storage. The read
 * command asks for the three current storage names and capacities. A capacity query returns -1 on
 * success and otherwise an error code, which is reported as a +CMS ERROR with that code.
 */
package com.motorola.atcmd.Extension;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.AtErrorCode;
import com.motorola.atcmd.base.AtSmsUtil;
import com.motorola.atcmd.base.ModemBase;

/**
 * The AtCommandHandler for AT command AT+CPMS = "<mem1>[,<mem2>[,<mem3>]]"
 */
public class AtCPMS extends AtCommandHandler {
    /**
     * Taken from AtSmsUtil.getInstance(); the storage selection and capacities are read from and
     * written to this object.
     */
    private AtSmsUtil mSmsUtilApi;

    public AtCPMS(ModemBase mb) {
        super(mb);
        modembase.getAtParser().register("+CPMS", this);
        mSmsUtilApi = AtSmsUtil.getInstance();
        // Only the quoted name "ME" is accepted, given one, two or three times, so every selected
        // storage is ME.
        mArgRegularExpr = "\"ME\"|\"ME\",\"ME\"|\"ME\",\"ME\",\"ME\"";
    }

    /**
     * Writes the given names into the passed config in order, starting at mem1; any field not
     * given keeps the value it already had. Any count outside 1 to 3, including zero, returns
     * false and changes nothing.
     */
    private boolean parse(Object[] args, AtSmsUtil.CPMS cpms) {
        boolean valid = true;
        switch (args.length) {
            case 1:
                cpms.mem1 = args[0].toString();
                break;

            case 2:
                cpms.mem1 = args[0].toString();
                cpms.mem2 = args[1].toString();
                break;

            case 3:
                cpms.mem1 = args[0].toString();
                cpms.mem2 = args[1].toString();
                cpms.mem3 = args[2].toString();
                break;

            default:
                valid = false;
                break;
        }
        return valid;
    }

    @Override
    public AtCommandResult handleSetCommand(Object[] args) {
        AtCommandResult result = null;

        // Starting from the current config keeps mem2 and mem3 as they were when fewer names are
        // given.
        AtSmsUtil.CPMS cpms = mSmsUtilApi.getCPMSconfig();
        if (!parse(args, cpms)) {
            result = new AtCommandResult(AtCommandResult.ERROR);
        } else {
            // The new selection is saved before any capacity query, so it stays in effect even if
            // a later query fails and the command returns an error.
            mSmsUtilApi.updateCPMSconfig(cpms);

            switch (args.length) {
                case 1: {
                    AtSmsUtil.SmsStorageCapacity Mem1capacity = new AtSmsUtil.SmsStorageCapacity(
                            cpms.mem1);
                    // -1 means success; any other return becomes a CMS error with that same code,
                    // e.g. a return of 5 gives CMS error 5.
                    int error = mSmsUtilApi.getSmsMessageStorageCapacity(modembase, Mem1capacity);

                    if (-1 != error) {
                        result = new AtCommandResult(AtErrorCode.valueOf(
                                AtErrorCode.ErrorType.CMS_ERROR, error));
                        break;
                    }

                    result = new AtCommandResult(AtCommandResult.OK);
                    // Reports used and total for mem1, e.g. used 3 of total 50 gives "+CPMS:
                    // 3,50".
                    result.addResponse("+CPMS: " + Mem1capacity.used + "," + Mem1capacity.total);
                }
                    break;

                case 2: {
                    AtSmsUtil.SmsStorageCapacity Mem1capacity = new AtSmsUtil.SmsStorageCapacity(
                            cpms.mem1);
                    AtSmsUtil.SmsStorageCapacity Mem2capacity = new AtSmsUtil.SmsStorageCapacity(
                            cpms.mem2);

                    // Storages are queried in order and the first failure breaks out of the
                    // switch, so later storages are not queried and no partial response is added.
                    int error = mSmsUtilApi.getSmsMessageStorageCapacity(modembase, Mem1capacity);
                    if (-1 != error) {
                        result = new AtCommandResult(AtErrorCode.valueOf(
                                AtErrorCode.ErrorType.CMS_ERROR, error));
                        break;
                    }

                    error = mSmsUtilApi.getSmsMessageStorageCapacity(modembase, Mem2capacity);
                    if (-1 != error) {
                        result = new AtCommandResult(AtErrorCode.valueOf(
                                AtErrorCode.ErrorType.CMS_ERROR, error));
                        break;
                    }

                    result = new AtCommandResult(AtCommandResult.OK);
                    // Two used,total pairs in mem1, mem2 order, e.g. "+CPMS: 3,50,0,50".
                    result.addResponse("+CPMS: " + Mem1capacity.used + "," + Mem1capacity.total
                            + "," + Mem2capacity.used + "," + Mem2capacity.total);
                }
                    break;

                case 3: {
                    AtSmsUtil.SmsStorageCapacity Mem1capacity = new AtSmsUtil.SmsStorageCapacity(
                            cpms.mem1);
                    AtSmsUtil.SmsStorageCapacity Mem2capacity = new AtSmsUtil.SmsStorageCapacity(
                            cpms.mem2);
                    AtSmsUtil.SmsStorageCapacity Mem3capacity = new AtSmsUtil.SmsStorageCapacity(
                            cpms.mem3);

                    // Same order and early exit as in the two-storage case, extended to mem3.
                    int error = mSmsUtilApi.getSmsMessageStorageCapacity(modembase, Mem1capacity);
                    if (-1 != error) {
                        result = new AtCommandResult(AtErrorCode.valueOf(
                                AtErrorCode.ErrorType.CMS_ERROR, error));
                        break;
                    }

                    error = mSmsUtilApi.getSmsMessageStorageCapacity(modembase, Mem2capacity);
                    if (-1 != error) {
                        result = new AtCommandResult(AtErrorCode.valueOf(
                                AtErrorCode.ErrorType.CMS_ERROR, error));
                        break;
                    }

                    error = mSmsUtilApi.getSmsMessageStorageCapacity(modembase, Mem3capacity);
                    if (-1 != error) {
                        result = new AtCommandResult(AtErrorCode.valueOf(
                                AtErrorCode.ErrorType.CMS_ERROR, error));
                        break;
                    }

                    result = new AtCommandResult(AtCommandResult.OK);
                    // Three used,total pairs in mem1, mem2, mem3 order.
                    result.addResponse("+CPMS: " + Mem1capacity.used + "," + Mem1capacity.total
                            + "," + Mem2capacity.used + "," + Mem2capacity.total + ","
                            + Mem3capacity.used + "," + Mem3capacity.total);
                }
                    break;
                default:
                    result = new AtCommandResult(AtCommandResult.ERROR);
                    break;
            }
        }

        return result;
    }

    @Override
    public AtCommandResult handleReadCommand() {
        // Indexes 1, 2 and 3 select mem1, mem2 and mem3; if any name is null the command ends with
        // CMS_UNKNOWN and no capacity is queried.
        String mem1 = mSmsUtilApi.getSmsMessageStorageName(1);
        String mem2 = mSmsUtilApi.getSmsMessageStorageName(2);
        String mem3 = mSmsUtilApi.getSmsMessageStorageName(3);

        AtCommandResult result;
        if (mem1 == null || mem2 == null || mem3 == null) {
            result = new AtCommandResult(AtErrorCode.CMS_UNKNOWN);
        } else {
            AtSmsUtil.SmsStorageCapacity Mem1capacity = new AtSmsUtil.SmsStorageCapacity(mem1);
            AtSmsUtil.SmsStorageCapacity Mem2capacity = new AtSmsUtil.SmsStorageCapacity(mem2);
            AtSmsUtil.SmsStorageCapacity Mem3capacity = new AtSmsUtil.SmsStorageCapacity(mem3);
            if (Mem1capacity != null && Mem2capacity != null && Mem3capacity != null) {
                // The nested checks query mem1, mem2 and mem3 in turn and stop at the first code
                // other than -1, which becomes the CMS error.
                int error = mSmsUtilApi.getSmsMessageStorageCapacity(modembase, Mem1capacity);
                if (-1 != error) {
                    result = new AtCommandResult(AtErrorCode.valueOf(
                            AtErrorCode.ErrorType.CMS_ERROR, error));
                } else {
                    error = mSmsUtilApi.getSmsMessageStorageCapacity(modembase, Mem2capacity);
                    if (-1 != error) {
                        result = new AtCommandResult(AtErrorCode.valueOf(
                                AtErrorCode.ErrorType.CMS_ERROR, error));
                    } else {
                        error = mSmsUtilApi.getSmsMessageStorageCapacity(modembase, Mem3capacity);
                        if (-1 != error) {
                            result = new AtCommandResult(AtErrorCode.valueOf(
                                    AtErrorCode.ErrorType.CMS_ERROR, error));
                        } else {
                            result = new AtCommandResult(AtCommandResult.OK);
                            // Each storage contributes name, used and total in that order, giving
                            // nine comma-separated values after the prefix.
                            result.addResponse("+CPMS: " + Mem1capacity.memName + ","
                                    + Mem1capacity.used + "," + Mem1capacity.total + ","
                                    + Mem2capacity.memName + "," + Mem2capacity.used + ","
                                    + Mem2capacity.total + "," + Mem3capacity.memName + ","
                                    + Mem3capacity.used + "," + Mem3capacity.total);
                        }
                    }
                }
            } else {
                AtCommandLogUtil.loge("ATCMD", "alloc memory error");
                result = new AtCommandResult(AtErrorCode.CMS_UNKNOWN);
            }
        }
        return result;
    }

    @Override
    public AtCommandResult handleTestCommand() {
        AtCommandResult result = new AtCommandResult(AtCommandResult.OK);
        // Advertises ME as the only choice for each of the three storage positions, in line with
        // the set-command pattern.
        result.addResponse("+CPMS: (\"ME\"),(\"ME\"),(\"ME\")");
        return result;
    }
}
