/*
 * Serves +CLVL by reading and setting, through the platform AudioManager, the volume of whichever
 * audio stream the current audio mode makes active. getActiveStream picks the stream anew on each
 * call, and the max-volume, volume and set helpers all go through it. Read, test and set therefore
 * each act on the stream active at that moment. The command registers itself with the parser in
 * the constructor, without waiting for dependencies, and each handler answers ERROR when no
 * AudioManager could be obtained.
 */
package com.motorola.atcmd.Extension;

import android.content.Context;
import android.media.AudioManager;

import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.ModemBase;

public class AtCLVL extends AtCommandHandler {

    private AudioManager mAudioManager;

    /**
     * Maps the audio mode to a stream. Normal mode uses the music stream while music plays and the
     * system stream otherwise, ringtone mode uses the ring stream and in-call mode the voice call
     * stream. Any other mode gives -1, meaning no active stream.
     */
    private int getActiveStream() {
        int stream = -1;

        switch (mAudioManager.getMode()) {
        case AudioManager.MODE_NORMAL:
            if (mAudioManager.isMusicActive())
                stream = AudioManager.STREAM_MUSIC;
            else
                stream = AudioManager.STREAM_SYSTEM;
            break;
        case AudioManager.MODE_RINGTONE:
            stream = AudioManager.STREAM_RING;
            break;
        case AudioManager.MODE_IN_CALL:
            stream = AudioManager.STREAM_VOICE_CALL;
            break;
        default:
            break;
        }

        AtCommandLogUtil.logd("ATCMD", "current active stream is " + stream);
        return stream;
    }

    /**
     * Returns 0 when no stream is active, which makes the test reply (0-0) and lets a set pass
     * only values up to 0.
     */
    private int getActiveStreamMaxVolume() {
        int vol = 0;
        int stream = getActiveStream();
        if (-1 != stream) {
            vol = mAudioManager.getStreamMaxVolume(stream);
        }

        AtCommandLogUtil.logd("ATCMD", "the max volume of current active stream is " + vol);
        return vol;
    }

    private int getActiveStreamVolume() {
        int vol = 0;
        int stream = getActiveStream();
        if (-1 != stream) {
            vol = mAudioManager.getStreamVolume(stream);
        }

        AtCommandLogUtil.logd("ATCMD", "the volume of the current active stream is " + vol);
        return vol;
    }

    /**
     * With no active stream the request is dropped silently, so the caller still reports OK.
     */
    private void setActiveStreamVolume(int vol, int flag) {
        int stream = getActiveStream();
        if (-1 != stream) {
            mAudioManager.setStreamVolume(stream, vol, flag);
        }
    }

    public AtCLVL(ModemBase currModem) {
        super(currModem);
        try {
            // If the lookup throws, mAudioManager stays null, and each handler returns ERROR
            // instead of using it.
            mAudioManager = (AudioManager) modembase.appcontext.getSystemService(Context.AUDIO_SERVICE);
        } catch (Exception e) {
            AtCommandLogUtil.loge("ATCMD", "Failed to get the audio manager.", e);
        }

        modembase.getAtParser().register("+CLVL", this);
        mArgRegularExpr = null;  // support [0-max]
    }

    public AtCommandResult handleSetCommand(Object[] args) {
        AtCommandResult result = null;

        if( mAudioManager == null ) {
            AtCommandLogUtil.loge("ATCMD", "no audio manager is running..");
            result = new AtCommandResult(AtCommandResult.ERROR);
        }
        else {
            // An empty argument list changes nothing and still answers OK.
            if(0 == args.length) {
                AtCommandLogUtil.loge("ATCMD", "no args input..");
                result = new AtCommandResult(AtCommandResult.OK);
            }
            else {
                if( !(args[0] instanceof Integer) ) {
                    AtCommandLogUtil.loge("ATCMD", "the input args is not Integer");
                    result = new AtCommandResult(AtCommandResult.ERROR);
                }
                else {
                    int vol = (Integer)args[0];

                    AtCommandLogUtil.logd("ATCMD", "Receiving the volume is: " + String.valueOf(vol));

                    int maxVol = 0;
                    try {
                        maxVol = getActiveStreamMaxVolume();
                        AtCommandLogUtil.logd("ATCMD", "get current stream max volume success");
                    } catch (Exception e) {
                        AtCommandLogUtil.loge("ATCMD", "Failed to get the current stream max volume", e);
                        result = new AtCommandResult(AtCommandResult.ERROR);
                        return result;
                    }
                    // The value is compared with the active stream's maximum; for example, with a
                    // maximum of 7, 8 gives ERROR and 5 is applied.
                    if(vol > maxVol) {
                        AtCommandLogUtil.loge("ATCMD", "the input volume is greater than the max volume");
                        result = new AtCommandResult(AtCommandResult.ERROR);
                    }
                    else {
                        //set vol to sound driver
                        try {
                            // Flags 0 sets the level without AudioManager's optional effects such
                            // as showing the volume UI or playing a sound.
                            setActiveStreamVolume(vol, 0);
                            AtCommandLogUtil.logd("ATCMD", "success to set the volume to the current stream");
                        } catch (Exception e) {
                            AtCommandLogUtil.loge("ATCMD", "Failed to set the volume to the current stream", e);
                            result = new AtCommandResult(AtCommandResult.ERROR);
                            return result;
                        }
                        result = new AtCommandResult(AtCommandResult.OK);
                    }
                }
            }
        }
        return result;
    }

    public AtCommandResult handleReadCommand() {
        AtCommandResult result = null;
        int vol = 0;
        String response = "+CLVL: ";
        if( mAudioManager == null ) {
            result = new AtCommandResult(AtCommandResult.ERROR);
        }
        else {
            try {
                vol = getActiveStreamVolume();
            } catch (Exception e) {
                AtCommandLogUtil.loge("ATCMD", "Failed to get the current stream volume", e);
                result = new AtCommandResult(AtCommandResult.ERROR);
                return result;
            }
            // The reply is the bare level, for example +CLVL: 5.
            response = response.concat(String.valueOf(vol));
            result = new AtCommandResult(response);
        }
        return result;
    }

    public AtCommandResult handleTestCommand() {
        AtCommandResult result = null;
        int maxVol = 0;
        String response = "+CLVL: (0-";
        if( mAudioManager == null ) {
            result = new AtCommandResult(AtCommandResult.ERROR);
        }
        else {
            try {
                maxVol = getActiveStreamMaxVolume();
            } catch (Exception e) {
                AtCommandLogUtil.loge("ATCMD", "Failed to get the max volume of the audio stream", e);
                result = new AtCommandResult(AtCommandResult.ERROR);
                return result;
            }
            // The reply gives the range from 0 to the active stream's maximum, for example +CLVL:
            // (0-7).
            response = response.concat(String.valueOf(maxVol));
            response = response.concat(")");
            result = new AtCommandResult(response);
        }
        return result;
    }
}
