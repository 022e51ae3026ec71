/*
 * Mirrors the calls of the IVoiceCall service. The raw list is fetched at construction and again
 * on every change message the service posts to the internal Handler, and listeners are notified
 * only when the strings differ. Getters parse the stored strings into new CallState objects on
 * each call, so results never share state with the list. A separate map from number to ModemBase
 * records which modem dialled or answered a call, for getActiveOwnCall.
 */
package com.motorola.atcmd.base;

import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.motorola.android.telephony.IVoiceCall;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The current calls of the voice-call service. The list is read again whenever the service
 * announces a change, and each listener gets its message when the list differs. Every getter
 * returns fresh copies, so callers may change them.
 */
public class CallStates {
    /** 27.007 +CLCC <stat>, in its order. */
    public enum Stat {
        /**
         * getCallStates indexes values() with the numeric field, so reordering these constants
         * changes the meaning of every parsed call.
         */
        active, held, dialing, alerting, incoming, waiting
    }

    /** 27.007 +CLCC <mode>, in its order. */
    public enum Mode {
        /**
         * The same ordinal rule as for Stat applies here.
         */
        voice, data, fax
    }

    public static class CallState {
        public int idx;
        /** 0 mobile originated, 1 mobile terminated. */
        public int dir;
        public Stat stat;
        public Mode mode;
        public boolean isMpty;
        public String number;
        /** Type of address: 145 international, 129 otherwise. */
        public int type;
    }

    /** Ringing: incoming or waiting. Foreground: active, dialing, alerting. Background: held. */
    public static class ClassifiedCallStates {
        public CallState ringingCall = null;
        public ArrayList<CallState> foregroundCalls = new ArrayList<CallState>();
        public ArrayList<CallState> backgroundCalls = new ArrayList<CallState>();
    }

    private final IVoiceCall mVoiceCall;

    // the call list as the service gave it, one +CLCC field list per call
    private String[] mCallList = new String[0];

    // a handler and its what per listener
    private final ArrayList<Message> mListeners = new ArrayList<Message>();

    // number -> the modem that dialled or answered it
    private final HashMap<String, ModemBase> mOwners = new HashMap<String, ModemBase>();

    /**
     * Bound to the looper of the thread that creates this object. Every message from the service,
     * whatever its what, triggers a refresh.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (refresh()) {
                for (Message l : mListeners) {
                    // Each listener gets a new empty message with its stored what; the template
                    // from Message.obtain is never sent itself.
                    l.getTarget().sendEmptyMessage(l.what);
                }
            }
        }
    };

    public CallStates(ModemBase mb) {
        mVoiceCall = mb.telephonyVoiceCall;
        // The list is read once before registering, so the getters have a list from the start.
        refresh();
        try {
            mVoiceCall.registerForCallStateChanged(new Messenger(mHandler));
        } catch (RemoteException e) {
            AtCommandLogUtil.loge("ATCMD", "Cannot listen to the calls", e);
        }
    }

    /** Reads the calls again; true if they changed. */
    private synchronized boolean refresh() {
        String[] calls;
        try {
            calls = mVoiceCall.getCallList();
        } catch (RemoteException e) {
            AtCommandLogUtil.loge("ATCMD", "Cannot read the calls", e);
            return false;
        }
        // A null list is kept as empty, so "no calls" compares equal to the initial empty array.
        if (calls == null) {
            calls = new String[0];
        }
        if (Arrays.equals(calls, mCallList)) {
            return false;
        }
        mCallList = calls;
        return true;
    }

    /** Sends what to h after every change of the calls. */
    public void listenCallStateChanged(Handler h, int what) {
        mListeners.add(Message.obtain(h, what));
    }

    public synchronized ArrayList<CallState> getCallStates() {
        ArrayList<CallState> calls = new ArrayList<CallState>();
        for (String line : mCallList) {
            // The -1 limit keeps empty fields, so "1,0,0,0,0,,129" still splits into seven with
            // number "". A line such as "2,1,4,0,0,5551234,129" gives an incoming voice call with
            // index 2.
            String[] f = line.split(",", -1);
            CallState cs = new CallState();
            cs.idx = Integer.parseInt(f[0]);
            cs.dir = Integer.parseInt(f[1]);
            cs.stat = Stat.values()[Integer.parseInt(f[2])];
            cs.mode = Mode.values()[Integer.parseInt(f[3])];
            cs.isMpty = f[4].equals("1");
            cs.number = f[5];
            cs.type = Integer.parseInt(f[6]);
            calls.add(cs);
        }
        return calls;
    }

    public ClassifiedCallStates getClassifiedCallStates() {
        ClassifiedCallStates classified = new ClassifiedCallStates();
        for (CallState cs : getCallStates()) {
            if (cs.stat == Stat.incoming || cs.stat == Stat.waiting) {
                // Only the first ringing call is kept; any further incoming or waiting call is
                // left out of the result.
                if (classified.ringingCall == null) {
                    classified.ringingCall = cs;
                }
            } else if (cs.stat == Stat.held) {
                classified.backgroundCalls.add(cs);
            } else {
                classified.foregroundCalls.add(cs);
            }
        }
        return classified;
    }

    /** The first call that is not held, or null. */
    public CallState getActiveOrRingingCall() {
        for (CallState cs : getCallStates()) {
            // Dialing, alerting, incoming and waiting calls count too, so this returns the first
            // call in list order that is not held.
            if (cs.stat != Stat.held) {
                return cs;
            }
        }
        return null;
    }

    /** The first incoming or waiting call, or null. */
    public CallState getWaitingOrRingingCall() {
        for (CallState cs : getCallStates()) {
            if (cs.stat == Stat.incoming || cs.stat == Stat.waiting) {
                return cs;
            }
        }
        return null;
    }

    /**
     * The first call whose number mb dialled or answered and that is active, dialing or
     * alerting, or null.
     */
    public synchronized CallState getActiveOwnCall(ModemBase mb) {
        for (CallState cs : getCallStates()) {
            if ((cs.stat == Stat.active || cs.stat == Stat.dialing || cs.stat == Stat.alerting)
                    && mOwners.get(cs.number) == mb) {
                return cs;
            }
        }
        return null;
    }

    /** Marks the call with this number as mb's own. */
    public synchronized void setCallOwnerInfoInCach(ModemBase mb, String number) {
        // A later call for the same number replaces the owner.
        mOwners.put(number, mb);
    }

    public synchronized void eraseCallOwnerInfoInCach(String number) {
        mOwners.remove(number);
    }

    /** Maps the 24.008 cause of a failed call operation to a +CME error. */
    public AtErrorCode callCause2AtErrorCode(int cause) {
        switch (cause) {
            case 101: // message not compatible with the call state
                return AtErrorCode.CME_OPERATION_NOT_ALLOWED;
            case 102: // recovery on timer expiry
                return AtErrorCode.CME_NETWORK_TIMEOUT;
            default:
                return AtErrorCode.CME_PHONE_FAILURE;
        }
    }
}
