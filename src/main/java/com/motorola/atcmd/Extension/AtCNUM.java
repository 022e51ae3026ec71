/*
 * Answers +CNUM with the subscriber's own number from TelephonyManager, registering the handler as
 * soon as it is constructed. GSM phones report the line-1 alpha tag as the name and CDMA phones an
 * empty name. Other phone types, or a missing number, give ERROR.
 */
package com.motorola.atcmd.Extension;

import android.telephony.TelephonyManager;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.ModemBase;

public class AtCNUM extends AtCommandHandler {

	public AtCNUM(ModemBase currModem) {
		super(currModem);
		modembase.getAtParser().register("+CNUM", this);
	}

	public AtCommandResult handleActionCommand() {
		AtCommandLogUtil.logd("ATCMD", "Enter handleActionCommand");
		String number;
		String name;
		AtCommandResult result;

		if (modembase.telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
			name = modembase.telephonyManager.getLine1AlphaTag();
			number = modembase.telephonyManager.getLine1Number();
			if (null == number) {
				result = new AtCommandResult(AtCommandResult.ERROR);
			} else {
				// A missing alpha tag is printed as an empty quoted name, so the command does not
				// fail.
				if (null == name) {
					name = "";
				}
				// A number containing "+" is reported as type 145 and any other as 129: "+123"
				// with no alpha tag gives +CNUM: "","+123",145.
				if (number.contains("+")) {
					result = new AtCommandResult("+CNUM: \"" + name + "\",\""
							+ number + "\",145");
				} else {
					result = new AtCommandResult("+CNUM: \"" + name + "\",\""
							+ number + "\",129");
				}
			}
		} else if (modembase.telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
			number = modembase.telephonyManager.getLine1Number();
			if (null == number) {
				result = new AtCommandResult(AtCommandResult.ERROR);
			} else {
				if (number.contains("+")) {
					result = new AtCommandResult("+CNUM: \"\",\"" + number
							+ "\",145");
				} else {
					result = new AtCommandResult("+CNUM: \"\",\"" + number
							+ "\",129");
				}
			}
		} else {
			result = new AtCommandResult(AtCommandResult.ERROR);
		}
		return result;
	}
}
