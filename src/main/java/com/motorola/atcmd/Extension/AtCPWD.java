/*
 * Handles the +CPWD set and test commands. A set request with a facility, an old password and a
 * new password is routed by facility to a PIN change on the SIM card service or to a facility-lock
 * password change on the supplementary service, and the handler answers ASYNC. The final OK or
 * ERROR is sent later from the listener's onComplete, once the telephony AT command service
 * reports the operation. handlerDepsChanged registers the callback and the "+CPWD" parser entry
 * only while all three services are present, and removes both when one goes away. mRegisterStatus
 * keeps those steps from running twice, and cleanUp performs the same teardown.
 */
package com.motorola.atcmd.Extension;

import android.os.RemoteException;

import com.motorola.android.telephony.AtCmdCallbackListener;
import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandHandlerExtApi;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.ModemBase;

public class AtCPWD extends AtCommandHandler implements AtCommandHandlerExtApi {
	/**
	 * True while the callback and the "+CPWD" parser entry are registered, so registration and
	 * teardown each run only once per cycle.
	 */
	private boolean mRegisterStatus = false;

	public AtCPWD(ModemBase currModem) {
		super(currModem);
		// Accepts a facility code, bare or quoted, then two passwords that are each either 1 to 16
		// non-comma characters or a quoted string, for example SC,"1234","5678".
		mArgRegularExpr = "(SC|\"SC\"|AO|\"AO\"|OI|\"OI\"|OX|\"OX\"|AI|\"AI\"|IR|\"IR\"|AB|\"AB\"|AG|\"AG\"|AC|\"AC\"|FD|\"FD\"|P2|\"P2\"),(([^,]{1,16})|(\".*\")),(([^,]{1,16})|(\".*\"))";
	}

	@Override
	public void handlerDepsChanged() {
		if (modembase.telephonyAtCmdService != null && modembase.simCardService != null
				&& modembase.supplementaryService != null && mRegisterStatus == false) {

			try {
				// The callback is registered before the parser entry so that a command answered
				// with ASYNC has a listener for its result; on failure the method returns with
				// mRegisterStatus still false, so a later call retries.
				modembase.telephonyAtCmdService.registerCallback(0, mAtCmdCallbackListener.callback);
				AtCommandLogUtil.logd("ATCMD", " registerCallback for the telephonyAtCmdService service!");
			} catch (RemoteException ex) {
				ex.printStackTrace();
				AtCommandLogUtil.loge("ATCMD",
						" RemoteException created in registerCallback for the telephonyAtCmdService service!");
				return;
			}

			modembase.getAtParser().register("+CPWD", this);
			AtCommandLogUtil.logd("ATCMD", "registered into the atcmd fw!");

			mRegisterStatus = true;
		} else if ((modembase.telephonyAtCmdService == null || (modembase.supplementaryService == null ||
				modembase.simCardService == null)) && mRegisterStatus == true) {

			// telephonyAtCmdService may be the service that went away, in which case only the
			// parser entry is removed.
			if (modembase.telephonyAtCmdService != null) {
				try {
					modembase.telephonyAtCmdService.unRegisterCallback(mAtCmdCallbackListener.callback);
					AtCommandLogUtil.logd("ATCMD", " unRegisterCallback for the telephonyAtCmdService service!");

				} catch (RemoteException ex) {
					AtCommandLogUtil.loge("ATCMD",
							" RemoteException created in unRegisterCallback for the telephonyAtCmdService service!");
					ex.printStackTrace();
				}
			}

			modembase.getAtParser().unregister("+CPWD");
			AtCommandLogUtil.logd("ATCMD", "unregistered from the atcmd fw!");

			mRegisterStatus = false;
		}

	}

	@Override
	public AtCommandResult handleSetCommand(Object[] args) {
		AtCommandResult ret;

		if (args != null) {
			AtCommandLogUtil.logd("ATCMD", "args[0] = " + args[0]);
			// passwords are not written to the log
			AtCommandLogUtil.logd("ATCMD", "args[1] = ****");
			AtCommandLogUtil.logd("ATCMD", "args[2] = ****");
			// Exactly three arguments are required; any other count yields ERROR.
			if (args.length == 3) {
				if (args[0] != null && args[1] != null && args[2] != null) {
					String facility = args[0].toString();
					String oldpasswd = args[1].toString();
					String newpasswd = args[2].toString();

					//facility
					if (facility.matches("\".*\"")) {
						facility = args[0].toString().substring(1, args[0].toString().length() - 1);
					}

					//oldpasswd
					if (oldpasswd.matches("\".*\"")) {
						oldpasswd = args[1].toString().substring(1, args[1].toString().length() - 1);
					}

					//newpasswd
					if (newpasswd.matches("\".*\"")) {
						newpasswd = args[2].toString().substring(1, args[2].toString().length() - 1);
					}

					// P2 and FD both call changePIN with 8000 and SC with 7000, values that
					// onComplete matches as what; every other facility goes to
					// changeFacilityLockPIN, handled in onComplete under what 5000.
					if (facility.equals(fac.P2.toString()) || facility.equals(fac.FD.toString())) {
						try {
							AtCommandLogUtil.logd("ATCMD", "facility = " + facility);
							AtCommandLogUtil.logd("ATCMD", "modembase.simCardService.changePIN(" + 8000 +", "
									+ "****" + ", " + "****" + ")");
							modembase.simCardService.changePIN(8000, oldpasswd, newpasswd);
						} catch (RemoteException e) {
							e.printStackTrace();

							ret = new AtCommandResult(AtCommandResult.ERROR);
							return ret;
						}
					} else if (facility.equals(fac.SC.toString())) {
						try {
							AtCommandLogUtil.logd("ATCMD", "facility = " + facility);
							AtCommandLogUtil.logd("ATCMD", "modembase.simCardService.changePIN(" + 7000 +", "
									+ "****" + ", " + "****" + ")");
							modembase.simCardService.changePIN(7000, oldpasswd, newpasswd);
						} catch (RemoteException e) {
							e.printStackTrace();

							ret = new AtCommandResult(AtCommandResult.ERROR);
							return ret;
						}

					} else {
						try {
							AtCommandLogUtil.logd("ATCMD", "modembase.supplementaryService.changeFacilityLockPIN("
									+ facility + ", " + "****" + ", " + "****" + ")");
							modembase.supplementaryService.changeFacilityLockPIN(facility, oldpasswd, newpasswd);
						} catch (RemoteException e) {
							e.printStackTrace();

							ret = new AtCommandResult(AtCommandResult.ERROR);
							return ret;
						}
					}
					// ASYNC sends no final response yet; onComplete later delivers OK or ERROR
					// through modembase.sendAtCommandResult.
					ret = new AtCommandResult(AtCommandResult.ASYNC);
				} else {
					ret = new AtCommandResult(AtCommandResult.ERROR);
				}
			} else {
				ret = new AtCommandResult(AtCommandResult.ERROR);
			}
		} else {
			AtCommandLogUtil.logd("ATCMD", "args is null ");
			ret = new AtCommandResult(AtCommandResult.ERROR);
		}

		return ret;
	}


	@Override
	public AtCommandResult handleTestCommand() {
		// Each pair gives a facility and its maximum password length, the +CPWD test response
		// format.
		String resp = "+CPWD: (\"SC\",8),(\"AO\",4),(\"OI\",4),(\"OX\",4),(\"AI\",4),(\"IR\",4),(\"AB\",4),(\"AG\",4),(\"AC\",4),(\"FD\",8),(\"P2\",8) ";

		return new AtCommandResult(resp);
	}

	@Override
	public void cleanUp() {
		AtCommandLogUtil.logd("ATCMD", "enter function cleanUp()");

		super.cleanUp();

		// Skipped if handlerDepsChanged has already torn the registration down, so nothing is
		// unregistered twice.
		if (mRegisterStatus == true) {
			if (modembase.telephonyAtCmdService != null) {
				try {
					modembase.telephonyAtCmdService.unRegisterCallback(mAtCmdCallbackListener.callback);
					AtCommandLogUtil.logd("ATCMD", " unRegisterCallback for the telephonyAtCmdService service!");

				} catch (RemoteException ex) {
					AtCommandLogUtil.loge("ATCMD",
							" RemoteException created in unRegisterCallback for the telephonyAtCmdService service!");
					ex.printStackTrace();
				}
			}

			modembase.getAtParser().unregister("+CPWD");
			AtCommandLogUtil.logd("ATCMD", "unregistered from the atcmd fw!");

			mRegisterStatus = false;
		}
	}

	/**
	 * Each matching branch maps a negative result to ERROR and zero or above to OK; any other what
	 * and operation pair sends nothing.
	 */
	private AtCmdCallbackListener mAtCmdCallbackListener = new AtCmdCallbackListener() {
		@Override
		public void onComplete(int what, int operation, int result) {
			AtCommandLogUtil.logd("ATCMD", "enter onComplete()!");

			//5000:TT_FACILITYLOCK 300:OP_CHANGET
			if (what == 5000 && operation == 300) {
				AtCommandLogUtil.logd("ATCMD", "what = AtCmdConstants.TT_FACILITYLOCK");
				AtCommandLogUtil.logd("ATCMD", "operation = AtCmdConstants.OP_CHANGET");
				AtCommandLogUtil.logd("ATCMD", "result = " + result);

				if(result < 0){
					modembase.sendAtCommandResult(new AtCommandResult(AtCommandResult.ERROR));
				}else{
					modembase.sendAtCommandResult(new AtCommandResult(AtCommandResult.OK));
				}
			}//8000:TT_SIMPIN2 300:OP_CHANGET
			if (what == 8000 && operation == 300) {
				AtCommandLogUtil.logd("ATCMD", "what = AtCmdConstants.TT_SIMPIN2");
				AtCommandLogUtil.logd("ATCMD", "operation = AtCmdConstants.OP_CHANGET");
				AtCommandLogUtil.logd("ATCMD", "result = " + result);

				if(result < 0){
					modembase.sendAtCommandResult(new AtCommandResult(AtCommandResult.ERROR));
				}else{
					modembase.sendAtCommandResult(new AtCommandResult(AtCommandResult.OK));
				}
			}//7000:TT_SIMPIN1  300:OP_CHANGET
			if (what == 7000 && operation == 300) {
				AtCommandLogUtil.logd("ATCMD", "what = AtCmdConstants.TT_SIMPIN1");
				AtCommandLogUtil.logd("ATCMD", "operation = AtCmdConstants.OP_CHANGET");
				AtCommandLogUtil.logd("ATCMD", "result = " + result);

				// The same mapping as the branches above, with the tests written the other way
				// round.
				if(result >= 0){
					modembase.sendAtCommandResult(new AtCommandResult(AtCommandResult.OK));
				}
				else{
					modembase.sendAtCommandResult(new AtCommandResult(AtCommandResult.ERROR));
				}
			}

		}
	};

	public enum fac {
		SC,
		AO,
		OI,
		OX,
		AI,
		IR,
		AB,
		AG,
		AC,
		FD,
		P2
	}
}
