/*
 * Holds the +CRC on/off setting in mCrc and copies it into ModemBase shared data under KEY_CRC
 * after every change, so other code reading shared data sees the current value. The constructor
 * registers itself with the parser and calls reset, so the shared value starts at false.
 */
package com.motorola.atcmd.Extension;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.ModemBase;

public class AtCRC extends AtCommandHandler {
	private boolean mCrc = false;

	public AtCRC(ModemBase mb) {
		super(mb);
		// Zero or one digit; an empty argument turns the setting off.
		mArgRegularExpr = "[01]?";
		modembase.getAtParser().register("+CRC", this);
		AtCommandLogUtil.logd("ATCMD", "Construct a new CRC handler");
		reset(false);
	}

	@Override
	public AtCommandResult handleReadCommand() {
		return new AtCommandResult("+CRC: " + (mCrc ? "1" : "0"));
	}

	@Override
	public AtCommandResult handleSetCommand(Object[] args) {
		// AT+CRC= with no value gives empty args and false, and 1 gives true; args[0] must arrive
		// as an Integer for the cast.
		if (args.length == 0)
			mCrc = false;
		else
			mCrc = (((Integer) args[0]).intValue() == 1);
		
		updateShareData();
		
		return new AtCommandResult(AtCommandResult.OK);
	}

	@Override
	public AtCommandResult handleTestCommand() {
		return new AtCommandResult("+CRC: (0-1)");
	}

	@Override
	public void reset(boolean nvm_too) {
		mCrc = false;
		updateShareData();
	}
	
	private void updateShareData() {
		modembase.setShareData(ModemBase.ShareDataKey.KEY_CRC, mCrc);
	}
}
