/*
 * Stores the &D setting in modembase shared data under KEY_AMPD and acts on it when a SIGHUP
 * message reaches mSigHupHandler. The constructor registers "&D" with the AT parser, subscribes
 * the handler to SIGHUP, and seeds the default through reset. Queries and sets only read or write
 * that shared value; the handler reads it later, along with the CVHU value, to decide whether to
 * hang up. handlerDepsChanged ties the parser registration to whether callStates and
 * telephonyVoiceCall are present.
 */
package com.motorola.atcmd.Basic;

import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandHandlerExtApi;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.AtErrorCode;
import com.motorola.atcmd.base.CallStates;
import com.motorola.atcmd.base.ModemBase;

/**
 * &amp;D command implementation
 *
 * Sets how a DTR drop (SIGHUP) is handled: 0 ignores it, 2 (default) drops an
 * active voice call when CVHU is 2.
 */
public class AtAmpD extends AtCommandHandler implements AtCommandHandlerExtApi {

    /**
     * These boxed constants are compared with Integer.equals against values read back from shared
     * data, so they work whatever Integer instance was stored.
     */
    private static final Integer AmpD_INVALID_CALL = 0;

    private static final Integer AmpD_SUSPEND_CALL = 1;

    private static final Integer AmpD_DROP_CALL = 2;

    // Message codes handled by mSigHupHandler.
    private static final class Event {
        static final int SIGNAL_LINE_HUP = 0;
    }

    /**
     * True once registration has been done for the current set of dependencies; it keeps
     * handlerDepsChanged from registering or unregistering twice in a row.
     */
    private boolean mDepReady = false;

    private final Handler mSigHupHandler = new Handler() {
        @Override
        public synchronized void handleMessage(Message msg) {
            switch (msg.what) {
                case Event.SIGNAL_LINE_HUP:
                    AtCommandLogUtil.logd("ATCMD", "Handling SIGHUP");

                    // Falls back to AmpD_DROP_CALL when KEY_AMPD has not been stored, which
                    // matches the value reset writes.
                    Integer dte_value = (Integer) modembase.getShareData(
                            ModemBase.ShareDataKey.KEY_AMPD, AmpD_DROP_CALL);

                    // With no stored CVHU value, 0 is used, so no hangup happens until CVHU has
                    // been set to 2.
                    Integer cvhu_value = (Integer) modembase.getShareData(
                            ModemBase.ShareDataKey.KEY_CVHU, 0);

                    AtCommandLogUtil.logd("ATCMD", "Read DTE value of " + dte_value
                            + " from state");
                    AtCommandLogUtil.logd("ATCMD", "Read CVHU value of " + cvhu_value
                            + " from state");

                    boolean found_active = false;

                    AtCommandLogUtil
                            .logd("ATCMD","before we can handle the SIGHUP we need to close and then reopen the file again to be able to get another SIGHUP");

                    // Any value other than 0, including 1, takes the processing branch below.
                    if (dte_value.equals(AmpD_INVALID_CALL)) {
                        AtCommandLogUtil.logd("ATCMD", "Ignoring SIGHUP " + dte_value);
                    } else { // ie dte_value.equals(AmpD_DROP_CALL) OR
                             // dte_value.equals(AmpD_SUSPEND_CALL)
                        AtCommandLogUtil.logd("ATCMD", "Processing SIGHUP " + dte_value);

                        if (found_active) {
                            if (dte_value.equals(AmpD_DROP_CALL)) {
                                AtCommandLogUtil.logd("ATCMD", "Online session will be dropped..");
                            }
                        } else {
                            // Both conditions must hold: for example &D=2 with CVHU=0 only logs,
                            // while &D=2 with CVHU=2 goes on to look for a call.
                            if (cvhu_value.equals(2)
                                    && dte_value.equals(AmpD_DROP_CALL)) {
                                // Returning here skips the break, but there is nothing after the
                                // switch, so the message is simply consumed.
                                if (modembase.callStates == null) {
                                    AtCommandLogUtil.loge("ATCMD",
                                            "callStates is null in SigHupHandler");
                                    return;
                                }
                                // Only the active call owned by this modem instance is considered,
                                // not every call on the device.
                                CallStates.CallState call = modembase.callStates
                                        .getActiveOwnCall(modembase);
                                // A call that is found but not in the active state is treated the
                                // same as no call.
                                if (call == null || !call.stat.equals(CallStates.Stat.active)) {
                                    AtCommandLogUtil.logd("ATCMD",
                                            "No active calls at all during DTR drop");
                                } else if (!call.mode.equals(CallStates.Mode.voice)) {
                                    AtCommandLogUtil.loge("ATCMD",
                                            "Active call is not a voice call");
                                } else {
                                    // only the active own call is hung up
                                    try {
                                        // The call is identified by its idx; a non-zero return or
                                        // a RemoteException is only logged, and no AT result is
                                        // sent.
                                        if (modembase.telephonyVoiceCall
                                                .hangup(call.idx) != 0) {
                                            AtCommandLogUtil.loge("ATCMD",
                                                    "Dropping voice call returned an error ");
                                        }
                                    } catch (RemoteException e) {
                                        e.printStackTrace();

                                        AtCommandLogUtil.loge("ATCMD",
                                                "Dropping voice call returned an error ");
                                    }
                                }
                            }
                        }
                    }
                    break;
                default:
            }
        }
    };

    public AtAmpD(ModemBase mb) {
        super(mb);

        // Allows an empty argument, a single 0, 1 or 2, or "?".
        mArgRegularExpr = "[012\\?]?";

        modembase.getAtParser().register("&D", this);
        // SIGHUP messages arrive as Event.SIGNAL_LINE_HUP on mSigHupHandler.
        modembase.listenSigHup(mSigHupHandler, Event.SIGNAL_LINE_HUP);
        reset(false);
    }

    /**
     * Registers "&D" only when callStates and telephonyVoiceCall are both present and unregisters
     * it when either goes away.
     */
    public void handlerDepsChanged() {
        if (!mDepReady && modembase.callStates != null && modembase.telephonyVoiceCall != null) {

            modembase.getAtParser().register("&D", this);

            mDepReady = true;
        } else if (mDepReady && (modembase.callStates == null
                || modembase.telephonyVoiceCall == null)) {

            modembase.getAtParser().unregister("&D");
            mDepReady = false;
        }
    }

    /**
     * &amp;D command implementation
     */
    public AtCommandResult handleBasicCommand(String arg) {
        int cur = 0;
        Integer value;
        AtCommandResult ret;

        // A query returns the stored value, or 2 when none has been set, as "&D: <value>".
        if (arg.equals("?")) {
            cur = AmpD_DROP_CALL; // default value
            value = (Integer) modembase.getShareData(ModemBase.ShareDataKey.KEY_AMPD,
                    AmpD_DROP_CALL);

            ret = new AtCommandResult("&D: " + value);
        } else {
            try {
                // An empty argument cannot be parsed, so it ends up in the CME_INVALID_INDEX error
                // below.
                value = new Integer(arg);
            } catch (NumberFormatException e) {
                AtCommandLogUtil.logd("ATCMD", "Convert value of &D fail. arg is" + arg);

                return new AtCommandResult(AtErrorCode.CME_INVALID_INDEX);
            }

            // The value is stored as given; it takes effect on the next SIGHUP the handler
            // processes.
            modembase.setShareData(ModemBase.ShareDataKey.KEY_AMPD, value);
            ret = new AtCommandResult(AtCommandResult.OK);
        }

        return ret;
    }

    /**
     * The nvm_too flag is not used; both kinds of reset store AmpD_DROP_CALL.
     */
    public void reset(boolean nvm_too) {
        AtCommandLogUtil.logd("ATCMD", "Resetting &D to AmpD_DROP_CALL");
        modembase.setShareData(ModemBase.ShareDataKey.KEY_AMPD, AmpD_DROP_CALL);
    }
}
