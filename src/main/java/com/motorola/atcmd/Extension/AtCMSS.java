/*
 * Sends an SMS already held in message storage when the +CMSS set command arrives, and reports the
 * final result later from a broadcast. handlerDepsChanged registers the receiver and the +CMSS
 * handler once. handleSetCommand parses the arguments and asks AtSmsUtil to send from the second
 * storage, returning an asynchronous result while sending is pending. The receiver picks up sent
 * notifications tagged "+CMSS" and forwards each one to the messaging app's SMS receiver. After
 * the last part it sends OK with "+CMSS: <ref>", or an error, through modembase, and cleanUp
 * unregisters the receiver if it was registered.
 */
package com.motorola.atcmd.Extension;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandHandlerExtApi;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.AtErrorCode;
import com.motorola.atcmd.base.AtSmsUtil;
import com.motorola.atcmd.base.ModemBase;

public class AtCMSS extends AtCommandHandler implements AtCommandHandlerExtApi {

	/**
	 * Set once the receiver and parser registration are done; it keeps handlerDepsChanged from
	 * registering twice and tells cleanUp whether there is a receiver to unregister.
	 */
	private boolean mReady = false;
	private AtSmsUtil mSmsUtilApi = AtSmsUtil.getInstance();

	public AtCMSS(ModemBase mb) {
		super(mb);
		// Accepts an index, optionally followed by a quoted address; an address starting with "+"
		// may carry type 145 and one without may carry type 129, so 3,"+123",145 and 3,"123" both
		// match.
		this.mArgRegularExpr = "\\d+(,\"(\\+)(\\d+)\"(,145)?|,\"(\\d+)\"(,129)?)?";
	}

	public void handlerDepsChanged() {
		if (mReady) {
			return;
		}
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction("com.mot.atcmd.Sms.MESSAGE_SENT");
		mFilter.addAction("com.mot.atcmd.Sms.MESSAGE_STATUS_RECEIVED");
		try {
			mFilter.addDataType("vnd.android.cursor.item/sms");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			e.printStackTrace();
		}
		// Only senders holding this permission can deliver to the receiver, and because a data
		// type was added only intents whose type matches the SMS item MIME type are matched.
		modembase.appcontext.registerReceiver(mIntentReceiver, mFilter,
				"com.motorola.atcmd.permission.ATCMD", null);
		modembase.getAtParser().register("+CMSS", this);
		mReady = true;
	}

	private static class CMSS {
		public int index;
		public String address;
		public int address_type;
	}

	/**
	 * Fills cmss by argument count and returns false for any other count, so the caller reports a
	 * CMS error. The address arrives with its quotes, which the substring strips: "\"+123\""
	 * becomes "+123".
	 */
	private boolean parse(Object[] args, CMSS cmss) {
		boolean result;

		result = true;
		switch (args.length) {
		case 1:
			cmss.index = Integer.parseInt(args[0].toString());
			cmss.address = null;
			cmss.address_type = -1;
			break;

		case 2:
			cmss.index = Integer.parseInt(args[0].toString());
			cmss.address = args[1].toString().substring(1,
					args[1].toString().length() - 1);
			cmss.address_type = -1;
			break;

		case 3:
			cmss.index = Integer.parseInt(args[0].toString());
			cmss.address = args[1].toString().substring(1,
					args[1].toString().length() - 1);
			cmss.address_type = Integer.parseInt(args[2].toString());
			break;

		default:
			result = false;
		}

		return result;
	}

	public AtCommandResult handleSetCommand(Object[] args) {
		CMSS cmss = new CMSS();
		AtCommandResult result;

		if (!parse(args, cmss)) {
			result = new AtCommandResult(AtErrorCode.valueOf(
					AtErrorCode.ErrorType.CMS_ERROR, -1));
		} else {
			int err = -1;
			// The second message storage (mem2) is where the message is read from; if AtSmsUtil
			// has no name for it, no send is attempted and CMS_UNKNOWN is returned at once.
			String mem2 = mSmsUtilApi
					.getSmsMessageStorageName(2);
			if (null == mem2) {
				result = new AtCommandResult(AtErrorCode.CMS_UNKNOWN);
				return result;
			}
			err = mSmsUtilApi.sendMessageFromMem(modembase, mem2, cmss.index,
					cmss.address, "+CMSS");
			// -1 means the final result is sent later by the sent receiver
			if (-1 != err) {
				result = new AtCommandResult(AtErrorCode.valueOf(
						AtErrorCode.ErrorType.CMS_ERROR, err));
			} else {
				// ASYNC leaves the command open, and mIntentReceiver later sends the final result
				// through modembase.sendAtCommandResult.
				result = new AtCommandResult(AtCommandResult.ASYNC);
			}

		}

		return result;
	}

	private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			/*
			 * get command tag, to check weather the intent is related this AT
			 * command
			 */
			final String sendCmdName = intent
					.getStringExtra("SendCmdName");
			// Other commands share these actions, so only intents tagged with this command's name
			// are handled here.
			if (!"+CMSS".equals(sendCmdName)) {
				return;
			}
			String action = intent.getAction();
			Uri outGoingMessageobjUri = intent.getData();
			int resultCode = getResultCode();
			/* if sent complete, we handle the ATCOMMAND case */
			if ("com.mot.atcmd.Sms.MESSAGE_SENT".equals(action)) {
				/* send intent to telephony sms use the AT message sent uri */
				final Intent atcmdsms_intent = new Intent(
						"com.android.mms.transaction.MESSAGE_SENT");
				atcmdsms_intent.setData(outGoingMessageobjUri);
				atcmdsms_intent.setClassName("com.motorola.blur.conversations",
						"com.motorola.blur.conversations.transaction.SmsReceiver");

				String IsLastPackageOfSMS = "no";
				/* send pending intent to mms to deal with atcmds message */
				PendingIntent atcmdsms_pintent;

				atcmdsms_pintent = PendingIntent.getBroadcast(
						modembase.appcontext, 0, atcmdsms_intent, 0);

				/* send intent */

				if (null != atcmdsms_pintent) {
					try {
						// The sent result code is passed along so the messaging app sees the same
						// outcome this handler reports.
						atcmdsms_pintent.send(resultCode);
					} catch (PendingIntent.CanceledException e) {
						e.printStackTrace();
					}
				}
				String is_last = intent
						.getStringExtra("IsLastPackageOfSMS");

				if (null != is_last) {
					AtCommandLogUtil.logd("ATCMD", "AtCMMS: get "
							+ "IsLastPackageOfSMS" + " flag "
							+ is_last);
					IsLastPackageOfSMS = is_last;
				}
				AtCommandLogUtil.logd("ATCMD", "AtCMMS: isLastPackageOfSms  is  "
						+ IsLastPackageOfSMS.equals("yes"));
				// A multipart message raises one sent broadcast per part; only the part flagged
				// "yes" ends the command, and a missing flag counts as "no".
				if (IsLastPackageOfSMS.equals("yes")) {
					AtCommandResult result;
					if (resultCode != Activity.RESULT_OK) {
						result = new AtCommandResult(AtErrorCode.CMS_UNKNOWN);
					} else {

						int refnumber = -1;
						try {
							refnumber = intent.getIntExtra("refNumber",
									refnumber);

							AtCommandLogUtil.logd("ATCMD", "AtCMMS: get refNumber "
									+ refnumber);

							// The -1 default means the broadcast carried no reference number,
							// which is reported as an unknown CMS error instead of OK.
							if (refnumber == -1) {
								result = new AtCommandResult(AtErrorCode.CMS_UNKNOWN);
								modembase.sendAtCommandResult(result);
								return;
							}
						}

						catch (NumberFormatException e) {
							AtCommandLogUtil.loge("ATCMD",
									"AtCMMS: get refNumber NumberFormatException");

							result = new AtCommandResult(AtErrorCode.CMS_UNKNOWN);
							modembase.sendAtCommandResult(result);
							return;
						}
						AtCommandLogUtil.logd("ATCMD", "AtCMMS: get refNumber is: "
								+ refnumber);
						result = new AtCommandResult(AtCommandResult.OK);
						result.addResponse("+CMSS: " + refnumber);
					}
					modembase.sendAtCommandResult(result);
				}

			}
		}
	};

	/**
	 * Unregistering a receiver that was never registered throws, hence the mReady check.
	 */
	public void cleanUp() {
		if (mReady) {
			modembase.appcontext.unregisterReceiver(mIntentReceiver);
		}
	}
}
