/*
 * Handles +CMUT, setting and reporting the microphone mute of the voice call through
 * modembase.telephonyVoiceCall. handlerDepsChanged registers the command while that object exists
 * and unregisters it when it becomes null, so the set and read paths assume it is present.
 */
package com.motorola.atcmd.Extension;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandHandlerExtApi;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.ModemBase;

public class AtCMUT extends AtCommandHandler implements AtCommandHandlerExtApi {

	/**
	 * Tracks whether +CMUT is currently registered, so each change of telephonyVoiceCall registers
	 * or unregisters it at most once.
	 */
	private boolean depReady = false;
	private static final String atcmdTag = "+CMUT";

	public AtCMUT(ModemBase currModem) {
		super(currModem);
		mArgRegularExpr = "0|1";
	}

	public void handlerDepsChanged() {
		if (!depReady && modembase.telephonyVoiceCall != null) {
			modembase.getAtParser().register(atcmdTag, this);
			depReady = true;
		} else if (depReady && modembase.telephonyVoiceCall == null) {
			modembase.getAtParser().unregister(atcmdTag);
			depReady = false;
		}
	}

	public AtCommandResult handleSetCommand(Object[] args) {

		boolean mMuteState;
		int mMuteStatus;
		AtCommandResult cr = null;

		// An empty argument list is answered with OK and changes nothing.
		if (args.length == 0) {
			AtCommandLogUtil.loge("ATCMD", "no args input..");
			return new AtCommandResult(AtCommandResult.OK);
		}

		// Only 0 (unmute) and 1 (mute) are accepted; any other Integer, a non-Integer argument or
		// a failing setMute gives ERROR.
		if (args[0] instanceof Integer) {
			mMuteStatus = (Integer) args[0];
			AtCommandLogUtil.logd("ATCMD", "Receiving the mute switch: "
					+ String.valueOf(mMuteStatus));

			if (mMuteStatus == 0) {
				mMuteState = false;
			} else {
				if (1 == mMuteStatus) {
					mMuteState = true;
				} else {
					AtCommandLogUtil.loge("ATCMD",
							"the input args is neither true nor false.");
					return new AtCommandResult(AtCommandResult.ERROR);
				}
			}

			try {
				modembase.telephonyVoiceCall.setMute(mMuteState);
				cr = new AtCommandResult(AtCommandResult.OK);
			} catch (Exception e) {
				AtCommandLogUtil.loge("ATCMD", "Failed to mute the microphone.", e);
				cr = new AtCommandResult(AtCommandResult.ERROR);
			}
		} else {
			AtCommandLogUtil.loge("ATCMD",
					"the input args is not Integer");
			cr = new AtCommandResult(AtCommandResult.ERROR);
		}

		return cr;
	}

	/**
	 * Reports the state as 1 for muted and 0 otherwise, for example "+CMUT: 1"; a failing getMute
	 * gives ERROR.
	 */
	public AtCommandResult handleReadCommand() {
		int ret = 1;
		boolean StateMute;
		String response = atcmdTag;

		response += ": ";
		try {
			StateMute = modembase.telephonyVoiceCall.getMute();
		} catch (Exception e) {
			AtCommandLogUtil.loge("ATCMD",
					"can't the microphone mute state", e);
			return new AtCommandResult(AtCommandResult.ERROR);
		}

		ret = (true == StateMute) ? 1 : 0;
		response += String.valueOf(ret);
		return new AtCommandResult(response);
	}

	/**
	 * Lists the accepted values as "+CMUT: (0,1)".
	 */
	public AtCommandResult handleTestCommand() {
		String response = atcmdTag;
		response += ": (0,1)";
		return new AtCommandResult(response);
	}
}
