package com.motorola.atcmd.Extension;

import android.os.Handler;
import android.os.SystemClock;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandHandlerExtApi;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.AtErrorCode;
import com.motorola.atcmd.base.ModemBase;

/*
+VTS command implementation implements the following AT commands:
AT+VTS? read command
      This read command display the DTMF key currently being sent.
      Response
      +VTS: <key>

AT+VTS=? test command
      This test command is used to query if generation of a tone is supported, and return available DTMF signals.
Response
      +VTS: ("0","1","2","3","4","5","6","7","8","9","*","#"),(0-600)

AT+VTS= <tone>[,<duration>]   set command
      This command produces a DTMF tone for the given duration, or for the duration specified in the +VTD parameter.
      <tone> a single DTMF key: "0"-"9", "*", "#"
      <duration> predefined range [0-600]
See also
      AT+VTD,
 */
public class AtVTS extends AtCommandHandler implements AtCommandHandlerExtApi {

    private char mKey;
    /**
     * True between a successful startDTMF and the matching stopDTMF; the read command and
     * handlerDepsChanged depend on it.
     */
    private boolean isActive = false;
    /**
     * Tracks whether +VTS is currently registered with the parser.
     */
    private boolean depReady = false;
    /**
     * In units of 100 ms (see mSendTask), so the default 3 is 300 ms and the maximum 600 is 60 s.
     */
    private int mDuration = 3;

    /**
     * Bound to the looper of the thread that constructs this handler; both tasks run on that
     * thread, one after the other.
     */
    private Handler mHandler = new Handler();
    private Runnable mSendTask = new Runnable() {

        @Override
        public void run() {
            // Start the DTMF signals
            boolean ret;
            try {
                // Any return value other than 0 counts as failure.
                ret = modembase.telephonyVoiceCall.startDTMF(mKey) == 0;

            } catch (Exception _e) {
                AtCommandLogUtil.loge("ATCMD", "Failed to start sending the DTMF code" + mKey, _e);
                // handleSetCommand has already answered with result 100, so failures here must
                // send the final result themselves.
                modembase.sendAtCommandResult(new AtCommandResult(AtCommandResult.ERROR));
                return;
            }

            if (true == ret) {
                // mStopTask is posted only after a successful start, mDuration*100 ms later; a
                // duration of 5 gives 500 ms.
                isActive = true;

                AtCommandLogUtil.logd("ATCMD", "Start send DTMF key at " + SystemClock.uptimeMillis());

                //Post a new task to stop sending the DTMF code
                mHandler.postDelayed(mStopTask, mDuration*100);
            } else {
                modembase.sendAtCommandResult(new AtCommandResult(AtCommandResult.ERROR));
            }
        }
    };

    private Runnable mStopTask = new Runnable() {
        @Override
        public void run() {
            try {
                modembase.telephonyVoiceCall.stopDTMF();
            } catch (Exception _e) {
                // A failed stop leaves isActive set and reports result 4 as the final result.
                AtCommandLogUtil.loge("ATCMD", "Failed to stop sending the DTMF code" + mKey, _e);
                modembase.sendAtCommandResult(new AtCommandResult(AtCommandResult.ERROR));
                return;
            }

            isActive = false;
            AtCommandLogUtil.logd("ATCMD", "Stop send DTMF key at " + SystemClock.uptimeMillis());
            // The final OK for the set command is sent here, once the tone has ended.
            modembase.sendAtCommandResult(new AtCommandResult(AtCommandResult.OK));
        }
    };

    public AtVTS(ModemBase currModem) {
        super(currModem);

        // +VTS is not registered here; handlerDepsChanged registers it once telephonyVoiceCall is
        // available.
        mArgRegularExpr = null;
    }

    public void handlerDepsChanged() {
        // Registers only on the change to an available voice-call service, so repeated calls do
        // not register twice.
        if (false == depReady && modembase.telephonyVoiceCall != null) {
            modembase.getAtParser().register("+VTS", this);
            depReady = true;
        }
        else if (depReady && modembase.telephonyVoiceCall == null) {
            // Just get "depReady == true", however modembase.telephonyVoiceCall was found as null
            // now, all lower layer services are dead.

            modembase.getAtParser().unregister("+VTS");

            // A tone in progress still owes the host a final result, so it is ended with a
            // phone-failure error.
            if (true == isActive) {
                mHandler.removeCallbacks(mStopTask);
                modembase.sendAtCommandResult(new AtCommandResult(AtErrorCode.CME_PHONE_FAILURE));
            }
            isActive =  false;
            depReady = false;
        }
    }

    /**
     * Check whether the key is a valid DTMF key: 0-9, * or #.
     */
    private boolean isDTMFkey(char key) {
        return (key >= '0' && key <= '9' || key == '*' || key == '#');
    }

    @Override
    public AtCommandResult handleSetCommand(Object[] args) {
        if(args.length == 0) {
            AtCommandLogUtil.loge("ATCMD" , "no args input..");
            return new AtCommandResult(AtCommandResult.ERROR);
        }

        if (!(args[0] instanceof String)) {
            AtCommandLogUtil.loge("ATCMD" , "the input args is not Integer");
            return new AtCommandResult(AtCommandResult.ERROR);
        }

        try {
            String temp = (String)args[0];
            // There is " around the key, remove it
            AtCommandLogUtil.logd("ATCMD", "receiving keys are: " + temp);

            // Quotes become spaces and trim removes them, so "\"5\"" gives '5'; only the first
            // remaining character is kept, and an empty key throws and returns 4.
            temp = temp.replace('\"',' ');
            mKey = temp.trim().charAt(0);
        } catch (Exception e) {
            AtCommandLogUtil.loge("ATCMD", "process the command keys error", e);
            return new AtCommandResult(AtCommandResult.ERROR);
        }

        if(!isDTMFkey(mKey))
        {
            AtCommandLogUtil.loge("ATCMD","The input key is not a valid DTMF key.[0-9],*, #");
            return new AtCommandResult(AtCommandResult.ERROR);
        }

        // An explicit duration applies to this tone only; it is not written back to KEY_VTD.
        if (args.length >= 2) {
            if (!(args[1] instanceof Integer)) {
                AtCommandLogUtil.loge("ATCMD", "invalid args input");
                return new AtCommandResult(AtCommandResult.ERROR);
            }

            mDuration = (Integer)args[1];
            AtCommandLogUtil.logd("ATCMD", "the duration is: " + String.valueOf(mDuration));

            if (mDuration < 0 || mDuration > 600) {
                AtCommandLogUtil.loge("ATCMD", "the input is overflow the specific");
                return new AtCommandResult(AtCommandResult.ERROR);
            }
        }
        else {
            // Without a second argument the +VTD value is used, falling back to 3.
            mDuration = (Integer)modembase.getShareData(ModemBase.ShareDataKey.KEY_VTD, 3);
        }

        //Now just get the key and check, start to send the DTMF to the remote side
        try {
            // The tone is sent on the handler's thread; this method returns before it starts.
            mHandler.post(mSendTask);
        }
        catch (Exception _e) {
            AtCommandLogUtil.loge("ATCMD", "Failed to send the DTMF to the remote.", _e);
            return new AtCommandResult(AtCommandResult.ERROR);
        }

        // The final result is sent once the DTMF tone stops
        return new AtCommandResult(AtCommandResult.ASYNC);
    }

    /**
     * Handle the read command, return the DTMF key being sent,
     * or error if no key is being sent.
     */
    @Override
    public AtCommandResult handleReadCommand() {
        String response = "+VTS: ";
        AtCommandResult result;

        // The key is reported only while a tone is sounding; otherwise the read returns 4.
        if (true == isActive) {
            response = response.concat(String.valueOf(mKey));
            result = new AtCommandResult(response);
        }
        else {
            result = new AtCommandResult(AtCommandResult.ERROR);
        }

        return result;
    }

    /**
     * Handle the test command, return the available DTMF keys
     * and duration range.
     */
    @Override
    public AtCommandResult handleTestCommand() {

        return new AtCommandResult("+VTS: (\"0\",\"1\",\"2\",\"3\",\"4\",\"5\",\"6\",\"7\",\"8\",\"9\",\"*\",\"#\""
                          + "),(0-600)");
    }

}
