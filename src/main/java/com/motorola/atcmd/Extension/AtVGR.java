package com.motorola.atcmd.Extension;

import android.content.Context;
import android.media.AudioManager;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.ModemBase;

@SuppressWarnings("deprecation")
/*
+VGR command implementation implements the following AT commands:
AT+VGR? read command
      This read command can not support in our platform, return ERROR for this read command

AT+VGR=? test command
      This test command is used to query if receiving audio gain setting is supported, and return available range of values.
Response
      +VGR: (0,125-132)

AT+VGR= <g>      set command
      modifies the receiving audio gain level. The defined range of values may vary with the phone.
      <g>: integer   broadband receive gain level, 0 or 125-132
      The audio setting is not done yet, so this set command returns ERROR.
See also
      AT+VGT, +VTD, +VTS,
 */
public class AtVGR extends AtCommandHandler
{

    private AudioManager mAudioManager = null;

    public AtVGR(ModemBase currModem) {
        super(currModem);

        modembase.getAtParser().register("+VGR", this);
        // Obtained once in the constructor; getActiveStream reads the audio mode through this
        // instance.
        mAudioManager = (AudioManager)modembase.appcontext.getSystemService(Context.AUDIO_SERVICE);
        // No pattern is set, so the type and range checks in handleSetCommand are the only
        // validation.
        mArgRegularExpr = null;
    }

    /**
     * Map the audio device to stream type
     * @return Integer indicating which is the stream type currently output to
     */
    private int getActiveStream() {
        int stream;

        switch (mAudioManager.getMode())
        {
            case AudioManager.MODE_RINGTONE:
                stream = AudioManager.STREAM_RING;
                break;

            case AudioManager.MODE_IN_CALL:
                stream = AudioManager.STREAM_VOICE_CALL;
                break;

            case AudioManager.MODE_NORMAL:
                // In normal mode, whether music is playing decides between the music and system
                // streams.
                stream = mAudioManager.isMusicActive() ? AudioManager.STREAM_MUSIC
                        : AudioManager.STREAM_SYSTEM;
                break;

            // Any other audio mode yields -1, which is not a stream type.
            default:
                stream = -1;
        }

        return stream;
    }

    /**
     * Check the receiving gain. The gain setting is not supported yet,
     * so ERROR is returned.
     */
    @Override
    public AtCommandResult handleSetCommand(Object[] args) {
        // An empty or non-integer argument ends in result 4 before the value is cast.
        if(args.length == 0) {
            AtCommandLogUtil.loge("ATCMD" , "no args input..");
            return new AtCommandResult(AtCommandResult.ERROR);
        }

        if(!(args[0] instanceof Integer)) {
            AtCommandLogUtil.loge("ATCMD" , "the input args is not Integer");
            return new AtCommandResult(AtCommandResult.ERROR);
        }

        getActiveStream();
        int n = (Integer)args[0];
        AtCommandLogUtil.logd("ATCMD" , "Receiving gain is: " + String.valueOf(n));

        // The three clauses reject everything except 0 and 125 through 132; for example 124 and
        // 133 are rejected, 128 and 130 pass. A passing value still ends in result 4 below.
        if((n != 0 && n!= 128)&&(n < 125 || n >= 128)&&(n <= 128 || n > 132))
        {
            AtCommandLogUtil.loge("ATCMD","the input is overflow the specific.");
            return new AtCommandResult(AtCommandResult.ERROR);
        }
        //TODO complete the audio setting part.

        return new AtCommandResult(AtCommandResult.ERROR);
    }

    /**
     * Handle the read command, return error, cause this commmand is not support
     * by our data value.
     */
    @Override
    public AtCommandResult handleReadCommand() {
        return new AtCommandResult(AtCommandResult.ERROR);
    }

    /**
     * Handle the test command, return available receiving gain.
     */
    @Override
    public AtCommandResult handleTestCommand() {
        return new AtCommandResult("+VGR: (0,125-132)");
    }
}
