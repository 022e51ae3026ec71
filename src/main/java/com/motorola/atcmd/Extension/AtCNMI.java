/*
 * Handles +CNMI, storing the new-message indication settings in AtSmsUtil and emitting unsolicited
 * results for incoming SMS according to them. handlerDepsChanged registers the receiver for
 * received and stored SMS broadcasts, plus the +CNMI handler, once. The set command validates and
 * saves the configuration, and the read command prints it. The receiver reads the configuration
 * back on every broadcast: with mode 3 and mt 2 it pushes the message itself as +CMT, and with
 * mode 3 and mt 1 it pushes a +CMTI pointing at the stored copy.
 */
package com.motorola.atcmd.Extension;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandHandlerExtApi;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.AtSmsUtil;
import com.motorola.atcmd.base.ModemBase;

public class AtCNMI extends AtCommandHandler implements AtCommandHandlerExtApi {

	/**
	 * Set once registration is done; it guards against double registration and tells cleanUp
	 * whether to unregister.
	 */
	private boolean mReady = false;
	private AtSmsUtil mSmsUtilApi = AtSmsUtil.getInstance();

	public AtCNMI(ModemBase mb) {
		super(mb);
		AtCommandLogUtil.logd("ATCMD", "Construct a new CNMI handler");
	}

	public void handlerDepsChanged() {
		if (mReady) {
			return;
		}
		final IntentFilter SmsRecieverFilter = new IntentFilter();
		SmsRecieverFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
		SmsRecieverFilter.addAction("android.provider.Telephony.SMS_RECEIVED_STORED");
		modembase.appcontext.registerReceiver(mSmsReciever, SmsRecieverFilter);

		modembase.getAtParser().register("+CNMI", this);
		mReady = true;
	}

	/**
	 * Returns -1 when the arguments are accepted and 500 otherwise. Only mode 0 or 3, mt 0 to 2
	 * and zero for the remaining fields are allowed, so "3,2,0" passes while "1" or "3,3" fails.
	 * Null or empty arguments pass and leave cnmi untouched.
	 */
	private int parse(Object[] args, AtSmsUtil.CNMI cnmi) {

		int error = -1;

		if (null != args) {
			switch (args.length) {

			case 0:
				break;
			case 1:
				if (args[0].toString().matches("0|3")) {
					cnmi.mode = Integer.parseInt(args[0].toString());
				} else {
					error = 500;
				}
				break;
			case 2:
				if (args[0].toString().matches("0|3")
						&& args[1].toString().matches("0|1|2")) {
					cnmi.mode = Integer.parseInt(args[0].toString());
					cnmi.mt = Integer.parseInt(args[1].toString());
				} else {
					error = 500;
				}
				break;
			case 3:
				if (args[0].toString().matches("0|3")
						&& args[1].toString().matches("0|1|2")
						&& args[2].toString().matches("0")) {
					cnmi.mode = Integer.parseInt(args[0].toString());
					cnmi.mt = Integer.parseInt(args[1].toString());
					cnmi.bm = Integer.parseInt(args[2].toString());
				} else {
					error = 500;
				}
				break;
			case 4:
				if (args[0].toString().matches("0|3")
						&& args[1].toString().matches("0|1|2")
						&& args[2].toString().matches("0")
						&& args[3].toString().matches("0")) {
					cnmi.mode = Integer.parseInt(args[0].toString());
					cnmi.mt = Integer.parseInt(args[1].toString());
					cnmi.bm = Integer.parseInt(args[2].toString());
				} else {
					error = 500;
				}
				break;
			case 5:
				if (args[0].toString().matches("0|3")
						&& args[1].toString().matches("0|1|2")
						&& args[2].toString().matches("0")
						&& args[3].toString().matches("0")
						&& args[4].toString().matches("0")) {
					cnmi.mode = Integer.parseInt(args[0].toString());
					cnmi.mt = Integer.parseInt(args[1].toString());
					cnmi.bm = Integer.parseInt(args[2].toString());
				} else {
					error = 500;
				}
				break;
			default:
				error = 500;
			}
		}
		return error;
	}

	public AtCommandResult handleSetCommand(Object[] args) {
		// All fields start at 0, so fields the command omits are saved as 0: "3" stores mode 3
		// with mt 0.
		AtSmsUtil.CNMI cnmi = new AtSmsUtil.CNMI(0, 0, 0, 0, 0);
		AtCommandResult result;
		// Any code other than -1 leaves the stored configuration unchanged.
		if (-1 != parse(args, cnmi)) {
			result = new AtCommandResult(AtCommandResult.ERROR);
		} else {
			mSmsUtilApi.updateCNMIconfig(cnmi);
			result = new AtCommandResult(AtCommandResult.OK);
		}
		return result;
	}

	public AtCommandResult handleReadCommand() {
		AtSmsUtil.CNMI cnmi = mSmsUtilApi.getCNMIconfig();
		AtCommandResult result;

		result = new AtCommandResult(AtCommandResult.OK);
		result
				.addResponse("+CNMI: " + cnmi.mode + "," + cnmi.mt + "," + cnmi.bm
						+ "," + cnmi.ds + "," + cnmi.bfr);
		return result;
	}

	public AtCommandResult handleTestCommand() {
		AtCommandResult result;
		result = new AtCommandResult(AtCommandResult.OK);
		result.addResponse("+CNMI: (0,3),(0-2),(0),(0),(0)");
		return result;
	}

	private BroadcastReceiver mSmsReciever = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {

			if ("android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction())) {
				AtSmsUtil.CNMI cnmi;
				cnmi = mSmsUtilApi.getCNMIconfig();
				// Only mode 3 forwards indications; mode 0 and any other value leave the broadcast
				// unanswered here.
				switch (cnmi.mode) {
				case 3: {
					if (cnmi.mt == 2) {
						Bundle bundle = intent.getExtras();
						if (bundle != null) {
							/*
							 * consult sms body to read +CMT info,and print
							 * the sms Body.
							 */
							SmsMessage[] msgs = Telephony.Sms.Intents
									.getMessagesFromIntent(intent);
							/*
							 * convert the pdu bytes into string to be
							 * showed.
							 */
							if (mSmsUtilApi.getSmsFormatType() == 0) {
								for (int i = 0; i < msgs.length; i++) {
									SmsMessage sms = msgs[i];
									// The first PDU byte counts the service-centre octets that
									// follow it, so the length excludes them and that byte: a
									// 30-byte PDU starting with 7 gives 30 - 7 - 1 = 22. Each part
									// becomes its own +CMT followed by its hex dump.
									int userDataLen = sms.getPdu().length
											- sms.getPdu()[0] - 1;
									String prefix = "+CMT: ," + userDataLen
											+ "\r\n";
									String byteStr = mSmsUtilApi
											.smsPdubyte2HexStr(sms.getPdu());
									String message = prefix + byteStr + "\r\n";
									modembase.sendURC(message);
								}
							} else { // FORMAT_3GPP2
								// Parts are joined into one body, while the sender and timestamp
								// come from the first part.
								StringBuffer MessageBody = new StringBuffer();
								for (int i = 0; i < msgs.length; i++) {
									MessageBody
											.append(msgs[i].getDisplayMessageBody());
								}
								String OriginatingAddress = msgs[0]
										.getOriginatingAddress();
								long TimeStamp = msgs[0]
										.getTimestampMillis();
								String prefix = "+CMT: " + "\""
										+ OriginatingAddress + "\",," + "\""
										+ mSmsUtilApi.timeStampFormat(TimeStamp)
										+ "\"";
								String message = prefix + "\r\n"
										+ MessageBody.toString() + "\r\n";
								modembase.sendURC(message);
							}
						}
					}
				}
					break;

				default:
					break;
				}
			} else if ("android.provider.Telephony.SMS_RECEIVED_STORED".equals(intent.getAction())) {
				AtSmsUtil.CNMI cnmi;
				cnmi = mSmsUtilApi.getCNMIconfig();

				switch (cnmi.mode) {
				case 3:{

					if (cnmi.mt == 1) {
						Bundle bundle = intent.getExtras();
						if (bundle != null) {
							// The stored message's URI ends in its row id, which becomes the
							// reported index: a path of "/42" yields +CMTI: "ME",42.
							String ReceivedSMSUriStr = (String) bundle.get("uri");
							Uri ReceivedSMSUri = Uri.parse(ReceivedSMSUriStr);
							String path = ReceivedSMSUri.getEncodedPath();
							int index = Integer.parseInt(path.substring(1));
							String message = "+CMTI: \"ME\"," + index
									+ "\r\n";
							modembase.sendURC(message);
						}
					}
				}
					break;

				default:
					break;
				}
			}
		}

	};

	/**
	 * Unregisters only when handlerDepsChanged registered the receiver, since unregistering an
	 * unknown receiver throws.
	 */
	public void cleanUp() {
		if (mReady) {
			modembase.appcontext.unregisterReceiver(mSmsReciever);
		}
	}
}
