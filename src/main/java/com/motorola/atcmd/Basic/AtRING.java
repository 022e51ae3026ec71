package com.motorola.atcmd.Basic;

import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.telecom.CallerInfo;

import com.motorola.atcmd.base.AtCharSetUtil;
import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandHandlerExtApi;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.CallStates;
import com.motorola.atcmd.base.ModemBase;

/**
 * Emits the ring indications (RING or +CRING, plus +CLIP and +CCWA) and performs S0 auto-answer.
 * Call state changes and a self-rescheduling 5 second check drive it.
 */
public class AtRING extends AtCommandHandler implements AtCommandHandlerExtApi {
    
    private boolean mDepReady = false;

    private boolean mIsRinging = false;
    
    private int mCount = 0;
        
    public AtRING (ModemBase currModem) {    
        super(currModem);
    }

    @Override
    public void handlerDepsChanged() {
        // Registers for call state changes once, as message 1. If callStates goes away the flag
        // drops, so registration happens again when it returns.
        if(mDepReady == false && modembase.callStates != null) {
            //all ready just register for the events
            modembase.callStates.listenCallStateChanged(this.mHandler, 1);
            //now we are ready
            mDepReady = true;
        } else if (mDepReady == true && modembase.callStates == null) {
            mDepReady = false;
        }
    }

    /**
     * Runs on every call state change and every timeout. The ring count carries over only across
     * consecutive ringing passes.
     */
    private void timesUp() {
      //if the callStates object died in the meantime, bail out without complaining
        if(modembase.callStates == null) {
            //restart the count in case we come back from the dead
            //in a not so distant future
            mCount = 0;
            return;
        }
             
        CallStates.CallState callstate = modembase.callStates.getWaitingOrRingingCall();
        // With no ringing or waiting call nothing is rescheduled, so the timer chain ends here.
        if(callstate == null) {
            mCount = 0;
            return;
        }

        //schedule the next ring check
        mHandler.removeMessages(4);
        Message msg = Message.obtain(mHandler, 4);
        // Every pass that finds a ringing or waiting call re-arms this check, so indications
        // repeat every 5 s until getWaitingOrRingingCall returns null. A state-change message runs
        // a pass too and restarts the timer.
        mHandler.sendMessageDelayed(msg, 5000);
        
        //Just incase the ATA is called while the UI is active on a ring event, make sure the
        //Ring is still active before playing any ring events
        if (callstate.mode == CallStates.Mode.voice && callstate.stat == CallStates.Stat.incoming) {
            AtCommandLogUtil.logd("ATCMD", "Its a ringing call ");
            //update the pin status saying its ringing
            if(!mIsRinging) {
                mIsRinging = true;
               modembase.setPinState(3, mIsRinging);
            }
            //seems if not a hfp device we have to output a RING
            AtCommandLogUtil.logd("ATCMD", "This is not a HFP device.");
            Boolean crcValue = (Boolean) modembase.getShareData(ModemBase.ShareDataKey.KEY_CRC, false);
            // With +CRING enabled, the typed +CRING replaces the plain RING result.
            if(crcValue) {
                outputCring(callstate);
            }else {
                AtCommandLogUtil.logd("ATCMD", "Outputting RING");
                modembase.sendAtCommandResult(new AtCommandResult(2)); //Just do a ring if HFP not in the picture
            }
            // +CLIP follows every ring, whichever ring form was sent.
            clipIndication(callstate);
            mCount += 1;
            Integer auto_answer = (Integer) modembase.getShareData(ModemBase.ShareDataKey.KEY_S0, 0);

            AtCommandLogUtil.logd("ATCMD", "Auto Answer " + auto_answer + " count " + mCount);
            // Ok we might just do a auto answer now
            if ((auto_answer > 0) && (mCount >= auto_answer)) {
                AtCommandLogUtil.logd("ATCMD", "Auto Answer Activated");
                if (modembase.telephonyVoiceCall != null) {
                      // The owner info is cached before answering and erased on both failure
                      // paths, so it survives only a successful answer.
                      modembase.callStates.setCallOwnerInfoInCach(modembase, callstate.number);

                      try {
                         int err = modembase.telephonyVoiceCall.answerCall();
                         if (err != 0) {
                            //if there is an error, just delete the cached call owner information
                            AtCommandLogUtil.loge("ATCMD", "VoiceCall.answerCall return fail");
                            modembase.callStates.eraseCallOwnerInfoInCach(callstate.number);
                         }
                     } catch (RemoteException e){
                         e.printStackTrace();
                         modembase.callStates.eraseCallOwnerInfoInCach(callstate.number);
                     }
                  }
            }           
        } else {    //If its not a ringing call we just stop the count  !!!
            // A waiting call also lands here, so the count and the ringing pin are reset before
            // the +CCWA check below.
            mCount =0;
            mIsRinging = false;
            modembase.setPinState(3, mIsRinging);            
        }

        //check if the call is in a waiting state so that we can do a ccwa indication
        if(callstate.mode == CallStates.Mode.voice && callstate.stat == CallStates.Stat.waiting) {
            AtCommandLogUtil.logd("ATCMD", "Its a waiting call ");
            ccwaIndication(callstate);
        }
    }

    private void ccwaIndication(CallStates.CallState state) {
        Integer ccwaValue = (Integer) modembase.getShareData(ModemBase.ShareDataKey.KEY_CCWA, 0);
        if(!ccwaValue.equals(1)) {
            AtCommandLogUtil.logd("ATCMD", "ccwa turned off so not bothering to go on");
            return;
        }
        CallerInfo callInfo = CallerInfo.getCallerInfo(modembase.appcontext, state.number);
        String name = (callInfo == null) ? null : callInfo.getName();
        if (name == null) {
            AtCommandLogUtil.logw("ATCMD", "Problem getting the name from the number, name will be ignored");
        }
        String ccwa_resp = AtCharSetUtil.addQuote(state.number) + "," + state.type + "," + "1"; //last one is class

        // The caller name is appended as a fourth field only when a name was found.
        if( name != null ){
                ccwa_resp = ccwa_resp + "," + AtCharSetUtil.encodeLocalized(name, true, modembase);
        }
        AtCommandLogUtil.logd("ATCMD", "Outputting CCWA");
        modembase.sendURC("\r\n+CCWA: "+ccwa_resp+"\r\n");
        return;
    }

    private void clipIndication(CallStates.CallState state) {
        AtCommandLogUtil.logd("ATCMD", "VOICE Ring message received");
        Integer clipValue = (Integer) modembase.getShareData(ModemBase.ShareDataKey.KEY_CLIP, 0);

        if(!clipValue.equals(1)) {
            AtCommandLogUtil.logd("ATCMD", "clip  turned off so not bothering to go on");
            return;
        }
        CallerInfo callInfo = CallerInfo.getCallerInfo(modembase.appcontext, state.number);
        String name = (callInfo == null) ? null : callInfo.getName();
        String clip_resp = AtCharSetUtil.addQuote(state.number) + "," + state.type;

        if( name != null) {
            // The three commas leave the subaddress and its type empty, so the name lands in the
            // alpha field of +CLIP.
            clip_resp = clip_resp + ",,," + AtCharSetUtil.encodeLocalized(name, true, modembase);
        }
        modembase.sendURC("\r\n+CLIP: "+clip_resp+"\r\n");
        return;
    }

    private void outputCring(CallStates.CallState state) {
        AtCommandLogUtil.logd("ATCMD", "Outputting the RING if +CRING is enabled\n");
        String resp;
        if (state.mode.equals(CallStates.Mode.voice)) {
            resp = "VOICE";
            AtCommandLogUtil.logd("ATCMD", "VOICE CALL RING EVENT\n");
        }
        else if (state.mode.equals(CallStates.Mode.fax)) {
            resp = "FAX";
        }
        else {
            AtCommandLogUtil.loge("ATCMD", "Unknown ringing call type "+ String.valueOf(state.mode)); 
            // An unknown mode still emits +CRING, with an empty type.
            resp = "";
        }        
      modembase.sendURC("\r\n+CRING: "+resp+"\r\n");
      return;
    }

    private final Handler mHandler = new Handler() {

        @Override
        public synchronized void handleMessage (Message msg) {
            switch (msg.what) {
                case 1: // call state changed
                case 4: // ring timeout
                    timesUp();
                    break;
            }
        }
    };

}
