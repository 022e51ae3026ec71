/*
 * Drives one AT device from input to answer. The constructor binds the phone services, lets
 * initializeAtParser build the parser, and then tells the handlers their dependencies are set; a
 * subclass must also set atdev and mModemThreadHandler before startEventThread. The event thread
 * reads raw bytes and posts them to the main looper, where onInput echoes them and assembles lines
 * across chunks, or hands them to AtSmsUtil as a message body. runCommandLine rebinds any changed
 * services before the parser runs, and sendAtCommandResult formats the result according to the
 * shared V and +CMEE settings.
 */
package com.motorola.atcmd.base;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.PowerManager;
import android.os.ServiceManager;
import android.os.UserManager;
import android.telephony.TelephonyManager;

import com.motorola.android.net.INetworkManagementExt;
import com.motorola.android.telephony.IMmiCodeService;
import com.motorola.android.telephony.INetworkQueryService;
import com.motorola.android.telephony.INetworkService;
import com.motorola.android.telephony.ISimCardService;
import com.motorola.android.telephony.ISmsExtService;
import com.motorola.android.telephony.ISupplementaryService;
import com.motorola.android.telephony.ITelephonyAtCmd;
import com.motorola.android.telephony.ITelephonyExt;
import com.motorola.android.telephony.IVoiceCall;
import com.motorola.atcmd.psd.PsdAtManager;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * One modem on one AT device. It binds the phone services, builds the parser with the handlers
 * of its subclass on the service's main thread, reads command lines from the device on its event
 * thread and runs them on the main thread, and writes the answers back.
 */
public abstract class ModemBase {
    public enum MODEM_MODE {
        COMMAND_MODE, DATA_MODE
    }

    /** Settings that one handler publishes for others. */
    public enum ShareDataKey {
        KEY_INVALID, KEY_S0, KEY_AMPD, KEY_CVHU, KEY_CRC, KEY_CCWA, KEY_CLIP, KEY_VERBOSE, KEY_X,
        KEY_ECHO, KEY_BCL, KEY_BCS, KEY_CEER, KEY_CMEC_DISPLAY, KEY_CMEC_IND, KEY_CMEC_KEY_PRESS,
        KEY_CMEE, KEY_CPBS, KEY_CSCS, KEY_VTD
    }

    public Context appcontext;
    public ContentResolver contentReslv;
    public TelephonyManager telephonyManager;
    public CallStates callStates = null;
    public AtDevice atdev = null;
    /**
     * Set by a command that prompts for a body; while it is true, onInput sends all input to
     * AtSmsUtil instead of parsing lines.
     */
    public volatile boolean io2SmsParser = false;

    public ITelephonyAtCmd telephonyAtCmdService = null;
    public IVoiceCall telephonyVoiceCall = null;
    public ISupplementaryService supplementaryService = null;
    public ISimCardService simCardService = null;
    public INetworkService networkService = null;
    public INetworkQueryService networkQueryService = null;
    public ISmsExtService smsExtService = null;
    public IMmiCodeService mmiCodeService = null;
    public ITelephonyExt telephony = null;
    public INetworkManagementExt networkMgmtService = null;

    protected Handler mOwnerHandler;
    protected Handler mModemThreadHandler = null;
    protected String mATDevice_name = null;
    /**
     * Handlers by command name; notifyHandlerDeps and cleanUp visit all the values.
     */
    protected Map<String, AtCommandHandler> mAtCmds = new HashMap<String, AtCommandHandler>();
    protected boolean isCDMA = false;
    protected Thread mEventThread = null;
    protected volatile boolean mEventThreadInterrupted = false;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final HashMap<ShareDataKey, Object> mShareData = new HashMap<ShareDataKey, Object>();
    /**
     * Holds a partial line across chunks until a CR or LF arrives.
     */
    private final StringBuilder mLine = new StringBuilder();
    private AtParser mParser = null;
    private volatile MODEM_MODE mMode = MODEM_MODE.COMMAND_MODE;
    private volatile boolean mHangUpRunning = false;
    /**
     * One bit per serial line, with bit n standing for pin n.
     */
    private int mPinState = 0;
    private Handler mSigHupHandler = null;
    private int mSigHupWhat = 0;

    public ModemBase(Context context, PowerManager pm, Handler handler) {
        appcontext = context;
        contentReslv = context.getContentResolver();
        mOwnerHandler = handler;
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Set before the services and the parser exist, so handlers built in initializeAtParser
        // can already read it.
        isCDMA = IsCDMA();
        // Order matters: the handlers built next may use the bound services and callStates, and
        // notifyHandlerDeps only reaches handlers already in mAtCmds.
        bindServices();
        initializeAtParser();
        notifyHandlerDeps();
    }

    /**
     * Subclasses override this to install their handlers. It runs inside the base constructor,
     * before any subclass field initializers, so an override must not rely on those fields.
     */
    protected void initializeAtParser() {
        mParser = new AtParser();
    }

    public AtParser getAtParser() {
        return mParser;
    }

    public String getDeviceName() {
        return mATDevice_name;
    }

    public boolean IsCDMA() {
        return telephonyManager != null
                && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA;
    }

    /** Binds every service field; true if any of them changed. */
    private boolean bindServices() {
        // A one-element array lets the static bind report a change back to this method.
        boolean[] changed = new boolean[1];
        telephonyAtCmdService = bind("atcmd", telephonyAtCmdService, ITelephonyAtCmd.Stub::asInterface, changed);
        IVoiceCall voiceCall = bind("voicecall", telephonyVoiceCall, IVoiceCall.Stub::asInterface, changed);
        // The field is set before new CallStates(this) because that constructor reads
        // mb.telephonyVoiceCall; when the service is lost, callStates becomes null.
        if (voiceCall != telephonyVoiceCall) {
            telephonyVoiceCall = voiceCall;
            callStates = (voiceCall == null) ? null : new CallStates(this);
        }
        supplementaryService = bind("supplementary", supplementaryService, ISupplementaryService.Stub::asInterface, changed);
        simCardService = bind("simcard", simCardService, ISimCardService.Stub::asInterface, changed);
        networkService = bind("networkext", networkService, INetworkService.Stub::asInterface, changed);
        networkQueryService = bind("networkquery", networkQueryService, INetworkQueryService.Stub::asInterface, changed);
        smsExtService = bind("smsext", smsExtService, ISmsExtService.Stub::asInterface, changed);
        mmiCodeService = bind("mmicode", mmiCodeService, IMmiCodeService.Stub::asInterface, changed);
        telephony = bind("phoneext", telephony, ITelephonyExt.Stub::asInterface, changed);
        networkMgmtService = bind("network_management_ext", networkMgmtService, INetworkManagementExt.Stub::asInterface, changed);
        return changed[0];
    }

    /** A remote binder gets a new proxy on each call, so only another binder counts as a change. */
    private static <T extends IInterface> T bind(String name, T old, Function<IBinder, T> asInterface, boolean[] changed) {
        IBinder binder = ServiceManager.getService(name);
        // The same binder, or still no service, keeps the old proxy and leaves changed alone.
        if (binder == (old == null ? null : old.asBinder())) {
            return old;
        }
        changed[0] = true;
        // A service that has gone gives a null binder here, and AIDL's asInterface returns null
        // for a null binder.
        return asInterface.apply(binder);
    }

    private void notifyHandlerDeps() {
        // Iterates over a copy, so a handler may change mAtCmds from handlerDepsChanged.
        for (AtCommandHandler h : mAtCmds.values().toArray(new AtCommandHandler[0])) {
            if (h instanceof AtCommandHandlerExtApi) {
                ((AtCommandHandlerExtApi) h).handlerDepsChanged();
            }
        }
    }

    public void startEventThread() {
        try {
            // atdev and mModemThreadHandler must be set by now. If the device cannot be opened,
            // message 2 is sent and no thread starts.
            atdev.open();
        } catch (AtDeviceException e) {
            AtCommandLogUtil.loge("ATCMD", "Cannot open the AT device", e);
            mModemThreadHandler.sendEmptyMessage(2);
            return;
        }
        mEventThreadInterrupted = false;
        mEventThread = new Thread("ModemBase Event Thread") {
            @Override
            public void run() {
                byte[] buf = new byte[1024];
                while (!mEventThreadInterrupted) {
                    int n = atdev.read(buf);
                    // Checked again after read, which may block: once stop or close has set the
                    // flag, whatever read returned is dropped and no hang-up is reported.
                    if (mEventThreadInterrupted) {
                        break;
                    }
                    if (n < 0) {
                        // the other end hung up
                        AtCommandLogUtil.logd("ATCMD", "AT device hang-up");
                        if (mSigHupHandler != null) {
                            mSigHupHandler.sendEmptyMessage(mSigHupWhat);
                        }
                        mModemThreadHandler.sendEmptyMessage(2);
                        break;
                    }
                    // ISO-8859-1 maps each byte to one char of the same value, so control bytes
                    // such as Ctrl-Z reach AtSmsUtil unchanged.
                    handleInput(new String(buf, 0, n, java.nio.charset.StandardCharsets.ISO_8859_1));
                }
            }
        };
        // The thread is a daemon, so a thread blocked in read does not keep the process alive.
        mEventThread.setDaemon(true);
        mEventThread.start();
        AtCommandLogUtil.logd("ATCMD", "Start the EventThread");
    }

    public void stopEventThread() {
        mEventThreadInterrupted = true;
        if (mEventThread != null) {
            try {
                // Waits at most 500 ms; a thread still blocked in read ends when read returns and
                // it sees the flag.
                mEventThread.join(500);
            } catch (InterruptedException e) {
                // Restores the interrupt status for the caller.
                Thread.currentThread().interrupt();
            }
            mEventThread = null;
        }
    }

    /** Takes raw input from any thread; it is parsed on the main thread. */
    protected void handleInput(final String chunk) {
        // The main looper runs posted work in order, so chunks are parsed in the order they were
        // read and on the same thread as the handlers.
        mMainHandler.post(new Runnable() {
            public void run() {
                onInput(chunk);
            }
        });
    }

    private void onInput(String chunk) {
        // While a message body is expected, nothing is echoed or parsed here, because AtSmsUtil
        // does its own echo.
        if (io2SmsParser) {
            AtSmsUtil.getInstance().inputMessageBody(this, chunk);
            return;
        }
        // in data mode the bytes are pppd's: no echo, and only a whole AT line (a second dial) runs;
        // each line is echoed before it runs, and a message body after it by AtSmsUtil
        boolean echo = mMode != MODEM_MODE.DATA_MODE && (Boolean) getShareData(ShareDataKey.KEY_ECHO, Boolean.TRUE);
        int echoed = 0;
        for (int i = 0; i < chunk.length(); i++) {
            char c = chunk.charAt(i);
            // CR and LF each end a line, so CRLF also yields an empty second line, which is
            // skipped. With echo on, "AT\r" echoes "AT\r" and then runs "AT".
            if (c == '\r' || c == '\n') {
                if (echo) {
                    // The echo up to and including the terminator is written before the command
                    // runs, so the result follows the echoed line.
                    sendURC(chunk.substring(echoed, i + 1));
                    echoed = i + 1;
                }
                String line = mLine.toString().trim();
                mLine.setLength(0);
                if (line.length() > 0) {
                    runCommandLine(line);
                }
                if (io2SmsParser) {
                    // the command switched the input to a message body
                    AtSmsUtil.getInstance().inputMessageBody(this, chunk.substring(i + 1));
                    return;
                }
            } else if (c == '\b') {
                // Backspace removes the last buffered character, but the raw backspace is still
                // echoed.
                if (mLine.length() > 0) {
                    mLine.setLength(mLine.length() - 1);
                }
            } else {
                mLine.append(c);
            }
        }
        // Echoes what is left of a chunk that ended without a terminator.
        if (echo && echoed < chunk.length()) {
            sendURC(chunk.substring(echoed));
        }
    }

    private void runCommandLine(String line) {
        // The check ignores case, so "at+cgmi" runs and the parser gets the text after the two
        // letters, here "+cgmi".
        if (line.length() < 2 || !line.substring(0, 2).equalsIgnoreCase("AT")) {
            AtCommandLogUtil.logd("ATCMD", "Ignore the line: " + line);
            return;
        }
        // Checked on every line, so a service restarted since the last command is bound again and
        // the handlers are told.
        if (bindServices()) {
            notifyHandlerDeps();
        }
        AtCommandLogUtil.logd("ATCMD", "Command line: " + line);
        sendAtCommandResult(mParser.process(line.substring(2)));
    }

    /** Writes the lines and the final result, formatted by V and +CMEE; 100 writes nothing. */
    public void sendAtCommandResult(AtCommandResult result) {
        int code = result.getResultCode();
        // Nothing is written or stored for ASYNC.
        if (code == AtCommandResult.ASYNC) {
            return;
        }
        storeErrorCode(result);
        boolean verbose = (Boolean) getShareData(ShareDataKey.KEY_VERBOSE, Boolean.TRUE);
        String text = resultText(code);
        AtErrorCode err = result.getErrorCode();
        if (err != null) {
            int cmee = (Integer) getShareData(ShareDataKey.KEY_CMEE, 0);
            // A +CMS error always prints its number, whatever +CMEE says. A +CME error prints its
            // number under +CMEE 1, its text under 2, and the text for code under 0.
            if (err.getErrorType() == AtErrorCode.ErrorType.CMS_ERROR) {
                text = "+CMS ERROR: " + err.getNumericError();
            } else if (cmee == 1) {
                text = "+CME ERROR: " + err.getNumericError();
            } else if (cmee == 2) {
                text = "+CME ERROR: " + err.getStringError();
            }
        }
        String out = result.getResponse();
        if (verbose) {
            // The verbose form wraps the text, so code 0 after an empty response gives
            // "\r\nOK\r\n".
            out += "\r\n" + text + "\r\n";
        } else {
            // The numeric form gives "0\r" for code 0, but writes a +CM error text or any code
            // above 8 as text, for example "+CME ERROR: 10\r" or "ERROR\r".
            out += (text.startsWith("+") || code > 8 ? text : String.valueOf(code)) + "\r";
        }
        sendURC(out);
    }

    private static String resultText(int code) {
        // Codes 4, 5 and anything above 8 all read ERROR.
        switch (code) {
            case 0: return "OK";
            case 1: return "CONNECT";
            case 2: return "RING";
            case 3: return "NO CARRIER";
            case 6: return "NO DIALTONE";
            case 7: return "BUSY";
            case 8: return "NO ANSWER";
            default: return "ERROR";
        }
    }

    /** Keeps the error of a failed result for +CEER; returns the result. */
    public AtCommandResult storeErrorCode(AtCommandResult result) {
        // Only failures overwrite KEY_CEER, so it keeps the last error through later successes.
        if (result.getErrorCode() != null) {
            setShareData(ShareDataKey.KEY_CEER, result.getErrorCode());
        }
        return result;
    }

    /** Writes raw text to the device; callers add the CRLFs. */
    public boolean sendURC(String raw) {
        // atdev must be set; a write failure is logged and reported as false.
        try {
            atdev.write(raw);
            return true;
        } catch (AtDeviceException e) {
            AtCommandLogUtil.loge("ATCMD", "Send failed", e);
            return false;
        }
    }

    public Object getShareData(ShareDataKey key, Object dflt) {
        // Every access holds the map's lock. Callers cast the result, so a stored value must have
        // the type they expect, for example Boolean for KEY_ECHO and Integer for KEY_CMEE.
        synchronized (mShareData) {
            Object value = mShareData.get(key);
            // A key set to null reads as unset and yields dflt.
            return value != null ? value : dflt;
        }
    }

    public void setShareData(ShareDataKey key, Object value) {
        synchronized (mShareData) {
            mShareData.put(key, value);
        }
    }

    /** The serial lines: 0 DCD, 3 RI. A file-backed device has none, so they are only kept. */
    public void setPinState(int pin, boolean on) {
        // Sets or clears bit pin: starting from 0, pin 3 on gives 8, then pin 0 on gives 9, then
        // pin 3 off gives 1.
        mPinState = on ? (mPinState | (1 << pin)) : (mPinState & ~(1 << pin));
        AtCommandLogUtil.logd("ATCMD", "pin " + pin + (on ? " on" : " off"));
    }

    public void setMode(MODEM_MODE mode) {
        mMode = mode;
    }

    /**
     * Starts the hang-up flow of a data session (teardown, then the disconnect message to the
     * owner). False when there is nothing to hang up.
     */
    public boolean triggerHangUp() {
        // Only a data session can be hung up; in command mode nothing is posted.
        if (mMode != MODEM_MODE.DATA_MODE) {
            return false;
        }
        // Set before the post so that getSigHupFlowDone reports busy until the cleanup has run on
        // the main thread.
        mHangUpRunning = true;
        mMainHandler.post(new Runnable() {
            public void run() {
                PsdAtManager.cleanUp();
                mHangUpRunning = false;
                // The modem handler gets message 2 only after PsdAtManager.cleanUp has finished
                // and the flag has been cleared.
                mModemThreadHandler.sendEmptyMessage(2);
            }
        });
        return true;
    }

    /**
     * Dial-up shares the phone's connection, so it is refused while the user may not set up
     * tethering; the modem is told (message 3) so that it can say why.
     */
    public boolean isDunAllowed() {
        // With no UserManager the restriction cannot be checked, so dial-up is allowed.
        UserManager um = (UserManager) appcontext.getSystemService(Context.USER_SERVICE);
        if (um != null && um.hasUserRestriction(UserManager.DISALLOW_CONFIG_TETHERING)) {
            mModemThreadHandler.sendEmptyMessage(3);
            return false;
        }
        return true;
    }

    /** The handler that gets message what when the DTE hangs up the AT device (DTR drop). */
    public void listenSigHup(Handler h, int what) {
        // Holds one listener only; a later call replaces the earlier one.
        mSigHupHandler = h;
        mSigHupWhat = what;
    }

    public boolean getSigHupFlowDone() {
        // Done only when no hang-up is pending and the mode has left DATA_MODE; triggerHangUp does
        // not change the mode itself.
        return !mHangUpRunning && mMode != MODEM_MODE.DATA_MODE;
    }

    public void cleanUp() {
        // The handlers clean up first, then PsdAtManager, and the device is closed last.
        for (AtCommandHandler h : mAtCmds.values()) {
            h.cleanUp();
        }
        PsdAtManager.cleanUp();
        closeATDev();
    }

    public void closeATDev() {
        // The flag is set before closing, so when read returns after the close, the event thread
        // exits without reporting a hang-up.
        mEventThreadInterrupted = true;
        if (atdev != null) {
            atdev.close();
        }
    }
}
