// Stand-in for the phone's vendor voice-call service ("voicecall"): the calls held by the radio,
// dial, answer, hang-up, DTMF and mute, AIDL style.
package com.motorola.android.telephony;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Messenger;
import android.os.RemoteException;

public interface IVoiceCall extends IInterface {
    /** Starts a voice call to number; 0 when the call is being set up. */
    int dial(String number) throws RemoteException;
    /** Answers the ringing (incoming or waiting) call; 0 on success. */
    int answerCall() throws RemoteException;
    /** Ends the call with index idx; 0 on success. */
    int hangup(int idx) throws RemoteException;
    int startDTMF(char c) throws RemoteException;
    void stopDTMF() throws RemoteException;
    void setMute(boolean mute) throws RemoteException;
    boolean getMute() throws RemoteException;
    /**
     * The current calls, one entry per call as the fields of a 27.007 +CLCC line:
     * "idx,dir,stat,mode,mpty,number,type", the number without quotes ("" when withheld).
     */
    String[] getCallList() throws RemoteException;
    /** The 24.008 cause of the last call that ended (16 normal clearing, 17 user busy). */
    int getLastCallFailCause() throws RemoteException;
    /** m gets a message after every change of the call list. */
    void registerForCallStateChanged(Messenger m) throws RemoteException;

    /**
     * Unlike an AIDL-generated Stub, this one has no onTransact, and asInterface gives null
     * instead of a proxy for a remote binder, so it serves only in-process callers.
     */
    public static abstract class Stub extends android.os.Binder implements IVoiceCall {
        public Stub() {
            attachInterface(this, IVoiceCall.class.getCanonicalName());
        }

        public IBinder asBinder() {
            return this;
        }

        public static IVoiceCall asInterface(IBinder b) {
            if (b == null) {
                return null;
            }
            return (IVoiceCall) b.queryLocalInterface(IVoiceCall.class.getCanonicalName());
        }
    }
}
