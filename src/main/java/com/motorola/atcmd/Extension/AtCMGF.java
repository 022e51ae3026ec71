package com.motorola.atcmd.Extension;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.AtErrorCode;
import com.motorola.atcmd.base.AtSmsUtil;
import com.motorola.atcmd.base.ModemBase;

/**
 * This class implements functionality of +CMGF command.<br>
 *
 *<ul><b>"+" Specification</b>
 *<li><b>Command: </b> set SMS Format</li>
 *<li><b>Syntax: </b> +CMGF= [mode]</li>
 *<li>Parameter [mode] The format of messages used with send, list, read and write commands.<ul>
 *<li>0 (PDU mode)</li>
 *<li>1 (text mode)</li></ul></li></ul>
 *
 */
public class AtCMGF extends AtCommandHandler {

    private AtSmsUtil mAtSmsUtilApi;

    /**
     * @param mb : the reference of the ModemBase
     */
    public AtCMGF(ModemBase mb) {
        super(mb);
        // The pattern lists the only two modes. handleSetCommand still sends every value other
        // than 0 to text mode.
        mArgRegularExpr = "0|1";
        modembase.getAtParser().register("+CMGF", this);
        mAtSmsUtilApi = AtSmsUtil.getInstance();
    }

    @Override
    public AtCommandResult handleSetCommand(Object[] args) {
        AtCommandResult result;
        // Integer.parseInt throws NumberFormatException if args[0] is not a plain integer. args
        // must contain at least one element.
        int mode = Integer.parseInt(args[0].toString());
        switch (mode){
            case 0 : // PDU mode
                int error = mAtSmsUtilApi.setSmsFormatType(0);
                // setSmsFormatType returns -1 on success. Any other value is reported as that +CMS
                // ERROR code.
                if(-1 != error){
                    result = new AtCommandResult(AtErrorCode.valueOf(AtErrorCode.ErrorType.CMS_ERROR,error));
                }
                else{
                    result = new AtCommandResult(AtCommandResult.OK);
                }
                break;
            // Covers 1 and any other integer that gets this far. For example, 7 selects text mode.
            default : // any other mode selects TEXT mode
                error = mAtSmsUtilApi.setSmsFormatType(1);
                if(-1 != error){
                    result = new AtCommandResult(AtErrorCode.valueOf(AtErrorCode.ErrorType.CMS_ERROR,error));
                }
                else{
                    result = new AtCommandResult(AtCommandResult.OK);
                }
                break;
        }

        return result;
    }

    @Override
    public AtCommandResult handleReadCommand() {
        AtCommandResult result;
        // A stored format other than 0 or 1 gives result code 4 with no +CMGF line.
        switch (mAtSmsUtilApi.getSmsFormatType()){
            case 0:
                result = new AtCommandResult(AtCommandResult.OK);
                result.addResponse("+CMGF: 0");
                break;
            case 1:
                result = new AtCommandResult(AtCommandResult.OK);
                result.addResponse("+CMGF: 1");
                break;
            default:
                result = new AtCommandResult(AtCommandResult.ERROR);
        }
        return result;
    }

    @Override
    public AtCommandResult handleTestCommand() {
        AtCommandResult result = new AtCommandResult(AtCommandResult.OK);
        result.addResponse("+CMGF: (0,1)");
        return result;
    }
}
