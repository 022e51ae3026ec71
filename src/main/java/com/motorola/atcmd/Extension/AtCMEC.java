/*
 * Keeps the three +CMEC settings (keypad, display, indicator) in fields and copies them into the
 * modem's shared data after every change, so code that reads ModemBase's CMEC keys sees the
 * current values. The constructor registers the handler for "+CMEC" with the AT parser and then
 * calls reset, which restores the defaults 2,0,0 and publishes them. The argument pattern admits
 * only a keypad value of 0 or 2, optionally followed by zeros, e.g. "2,0,0". A set with fewer
 * arguments fills the omitted ones with 0, and a bare set restores the defaults.
 */
package com.motorola.atcmd.Extension;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.ModemBase;

/**
 * <p>Following command are handled here:
 * <UL>
 * <LI>+CMEC={[<keyp>[,<disp>[,<ind>]]]}</LI>
 * <LI>+CMEC?</LI>
 * <LI>+CMEC=?</LI>
 * </UL>
 */
public class AtCMEC extends AtCommandHandler {
    private int mKeyp;
    private int mDisp;
    private int mInd;

    public AtCMEC(ModemBase mb) {
        super(mb);
        mKeyp = 2;
        mDisp = 0;
        mInd = 0;
        mArgRegularExpr = "([02]((,0)(,0)?)?)?";
        modembase.getAtParser().register("+CMEC", this);
        AtCommandLogUtil.logd("ATCMD",
                "Construct a new CMEC handler");
        reset(false);
    }
    public AtCommandResult handleReadCommand() {
        return new AtCommandResult("+CMEC: " +
            mKeyp + "," + mDisp  + "," + mInd);
    }
    /**
     * Each argument is cast straight to Integer. Any count other than 0 to 3 leaves the fields as
     * they were, but they are still republished and the answer is still OK.
     */
    public AtCommandResult handleSetCommand(Object[] args) {
        switch (args.length) {
        case 0:
            //if no parameter is set, use the default values
            mKeyp = 2;
            mDisp = 0;
            mInd = 0;
            break;
        case 1:
            mKeyp = (Integer) args[0];
            mDisp = 0;
            mInd = 0;
            break;
        case 2:
            mKeyp = (Integer) args[0];
            mDisp = (Integer) args[1];
            mInd = 0;
            break;
        case 3:
            mKeyp = (Integer) args[0];
            mDisp = (Integer) args[1];
            mInd = (Integer) args[2];
            break;
        default:
            break;
        }

        // Publishing after the switch keeps the shared data in step with the fields on every
        // branch, including the default one.
        updateShareData();

        return new AtCommandResult(AtCommandResult.OK);
    }
    public AtCommandResult handleTestCommand() {
        return new AtCommandResult("+CMEC: " +
            "(0,2), 0, 0");
    }
    public void reset(boolean nvm_too) {
        mKeyp = 2;
        mDisp = 0;
        mInd = 0;
        updateShareData();
    }

    private void updateShareData() {
        modembase.setShareData(ModemBase.ShareDataKey.KEY_CMEC_KEY_PRESS, mKeyp);
        modembase.setShareData(ModemBase.ShareDataKey.KEY_CMEC_DISPLAY, mDisp);
        modembase.setShareData(ModemBase.ShareDataKey.KEY_CMEC_IND, mInd);
    }
}
