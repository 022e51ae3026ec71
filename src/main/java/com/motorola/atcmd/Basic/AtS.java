/*
 * Implements the S-register commands, one instance per register number, registered with the AT
 * parser under "S" plus that number. Each instance holds one integer that must stay within a range
 * set for that register. The constructor sets the range, default and shared-data key through
 * initSettings, then reset loads the default. A read returns the value as three digits, and a set
 * checks the range before storing. Only S0 publishes its value to shared data, under KEY_S0, which
 * AtRING reads as the ring count for auto answer.
 */
package com.motorola.atcmd.Basic;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.ModemBase;

public class AtS extends AtCommandHandler {
    private ModemBase.ShareDataKey shareKey = null;
    private int defValue = 0;
    private int minValue = 0;
    /**
     * Stays -1 for rejected register numbers, so no setting could pass the range check against
     * minValue 0.
     */
    private int maxValue = -1;
    private int value = 0;
    private String cmdName = null;

    public AtS(ModemBase mb, int registerNum) {
        super(mb);
        // Register 1, register 9 and any number outside 0..10 return here, so no handler is
        // registered, cmdName stays null and the fields keep their initial values.
        if( (registerNum < 0) || (registerNum > 10) || (registerNum == 1) || (registerNum == 9)) {
            //unsupported register, nothing is registered
            return ;
        }

        cmdName = "S"+registerNum;
        modembase.getAtParser().register(cmdName, this);
        // initSettings must run before reset, because reset copies defValue and checks shareKey,
        // and initSettings is what sets both.
        initSettings(registerNum);
        reset(false);
    }

    private void initSettings(int registerNum) {

        switch (registerNum) {
        case 0:
            minValue = 0;
            maxValue = 255;
            defValue = 0;
            shareKey = ModemBase.ShareDataKey.KEY_S0;
            break;

        case 2:
            minValue = 43;
            maxValue = 43;
            defValue = 43;
            // KEY_INVALID means the value lives only in this object and is never written to shared
            // data.
            shareKey = ModemBase.ShareDataKey.KEY_INVALID;
            break;

        case 3:
            minValue = 0;
            maxValue = 127;
            defValue = 13;
            shareKey = ModemBase.ShareDataKey.KEY_INVALID;
            break;

        case 4:
            minValue = 0;
            maxValue = 127;
            defValue = 10;
            shareKey = ModemBase.ShareDataKey.KEY_INVALID;
            break;

        case 5:
            minValue = 0;
            maxValue = 127;
            defValue = 8;
            shareKey = ModemBase.ShareDataKey.KEY_INVALID;
            break;

        case 6:
            minValue = 2;
            maxValue = 10;
            defValue = 2;
            shareKey = ModemBase.ShareDataKey.KEY_INVALID;
            break;

        case 7:
            minValue = 1;
            maxValue = 255;
            defValue = 30;
            shareKey = ModemBase.ShareDataKey.KEY_INVALID;
            break;

        case 8:
            minValue = 0;
            maxValue = 255;
            defValue = 2;
            shareKey = ModemBase.ShareDataKey.KEY_INVALID;
            break;

        case 10:
            minValue = 1;
            maxValue = 254;
            defValue = 14;
            shareKey = ModemBase.ShareDataKey.KEY_INVALID;
            break;
        }
    }

    public void reset(boolean nvm_too) {
        value = defValue;
        if(shareKey != ModemBase.ShareDataKey.KEY_INVALID) {
            modembase.setShareData(shareKey, value);
        }
    }

    private AtCommandResult readBasicCommand() {
        log ("readBasicCommand");
        // Zero-pads to three digits, so S3 at its default of 13 reads as 013.
        String resp = String.format("%03d", value);
        return new AtCommandResult(resp);
    }

    private AtCommandResult setBasicCommand(String arg) {
        log ("setBasicCommand, arg = "+ arg);
        int setting = 0;

        // An empty argument leaves setting at 0, so it passes only where 0 is in range: S0 becomes
        // 0, while S2 (range 43..43) returns ERROR.
        if(arg.length() != 0){
            try {
                setting = Integer.parseInt(arg);
            }catch (NumberFormatException e) {
                // A non-numeric argument returns before any state changes.
                return new AtCommandResult(AtCommandResult.ERROR);
            }
        }
        
        AtCommandResult result;
        // Out-of-range input keeps the old value, so S7 set to 300 (range 1..255) returns ERROR
        // and S7 stays at 30.
        if( setting < minValue || setting > maxValue) {
            result = new AtCommandResult(AtCommandResult.ERROR);
        }else {
            value = setting;
            if(shareKey != ModemBase.ShareDataKey.KEY_INVALID) {
                modembase.setShareData(shareKey, value);
            }
            result = new AtCommandResult(AtCommandResult.OK);
        }
        return result;
    }

    @Override
    public AtCommandResult handleBasicCommand(String arg) {
        log("handleBasicCommand, arg = "+ arg);
        return setBasicCommand(arg);
    }

    @Override
    public AtCommandResult handleReadCommand(){
        log("handleReadCommand");
        return readBasicCommand();
    }

    private static void log(String msg) {
        AtCommandLogUtil.logd("ATCMD",  msg);
    }

}
