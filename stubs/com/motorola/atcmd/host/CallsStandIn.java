// Stands in for the phone's calls: the voice-call service "voicecall" (dial, answer, hang-up,
// DTMF, mute, the call list and its changes, the cause of the last call end), the MMI-code
// service "mmicode" (the 22.030 in-call strings of +CHLD, completed through the telephony
// stand-in's callbacks) and TelephonyManager's call state. The network's side comes from the
// user's lines:
//   incoming [number]    a call comes in (no number: withheld)
//   waiting [number]     a second call comes in while in a call
//   answered             the far end answers the dialled call
//   remotehangup [idx]   the far end hangs up (the first call without idx)
package com.motorola.atcmd.host;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.telephony.TelephonyManager;

import com.motorola.android.telephony.IMmiCodeService;
import com.motorola.android.telephony.IVoiceCall;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.ArrayList;

public class CallsStandIn implements Host.Events {
    // 27.007 +CLCC <stat>
    private static final int ACTIVE = 0, HELD = 1, DIALING = 2, ALERTING = 3, INCOMING = 4, WAITING = 5;
    // 24.008 causes
    private static final int NORMAL_CLEARING = 16, USER_BUSY = 17, NOT_COMPATIBLE = 101;

    private static class Call {
        int idx;
        int dir;
        int stat;
        boolean mpty;
        String number;
    }

    private final ArrayList<Call> mCalls = new ArrayList<Call>();
    private final ArrayList<Messenger> mListeners = new ArrayList<Messenger>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ShadowTelephonyManager mTm;
    private PhoneStandIn mPhone;
    private boolean mMute = false;
    private char mDtmf = 0;
    private int mLastCause = 0;

    public static CallsStandIn install() {
        CallsStandIn calls = new CallsStandIn();
        calls.mTm = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class));
        ShadowServiceManager.addBinderService("voicecall", IVoiceCall.class, calls.mVoiceCall);
        ShadowServiceManager.addBinderService("mmicode", IMmiCodeService.class, calls.mMmiCode);
        return calls;
    }

    /** The telephony stand-in whose callbacks get the +CHLD completions. */
    public void setPhone(PhoneStandIn phone) {
        mPhone = phone;
    }

    /** ITelephonyExt.endCall(): rejects the ringing call, else ends the foreground calls. */
    public synchronized boolean endCall() {
        boolean ended = false;
        Call ringing = first(INCOMING, WAITING);
        if (ringing != null) {
            end(ringing, NORMAL_CLEARING);
            changed();
            return true;
        }
        for (Call c : new ArrayList<Call>(mCalls)) {
            if (c.stat == ACTIVE || c.stat == DIALING || c.stat == ALERTING) {
                end(c, NORMAL_CLEARING);
                ended = true;
            }
        }
        changed();
        return ended;
    }

    public synchronized boolean command(String[] words) {
        String number = words.length > 1 ? words[1] : "";
        if (words[0].equals("incoming") || words[0].equals("waiting")) {
            add(1, words[0].equals("incoming") ? INCOMING : WAITING, number);
        } else if (words[0].equals("answered")) {
            for (Call c : mCalls) {
                if (c.stat == DIALING || c.stat == ALERTING) {
                    c.stat = ACTIVE;
                    break;
                }
            }
        } else if (words[0].equals("remotehangup")) {
            for (Call c : new ArrayList<Call>(mCalls)) {
                if (words.length == 1 || c.idx == Integer.parseInt(words[1])) {
                    // an unanswered dialled call ends as the far end being busy
                    end(c, (c.stat == DIALING || c.stat == ALERTING) ? USER_BUSY : NORMAL_CLEARING);
                    break;
                }
            }
        } else {
            return false;
        }
        changed();
        return true;
    }

    private Call add(int dir, int stat, String number) {
        Call c = new Call();
        c.idx = 1;
        while (find(c.idx) != null) {
            c.idx++;
        }
        c.dir = dir;
        c.stat = stat;
        c.number = number;
        mCalls.add(c);
        return c;
    }

    private Call find(int idx) {
        for (Call c : mCalls) {
            if (c.idx == idx) {
                return c;
            }
        }
        return null;
    }

    private Call first(int stat1, int stat2) {
        for (Call c : mCalls) {
            if (c.stat == stat1 || c.stat == stat2) {
                return c;
            }
        }
        return null;
    }

    private void end(Call c, int cause) {
        mCalls.remove(c);
        mLastCause = cause;
        aloneOutOfMpty();
    }

    /** A lone call left of a multiparty is no longer one. */
    private void aloneOutOfMpty() {
        Call mpty = null;
        int n = 0;
        for (Call o : mCalls) {
            if (o.mpty) {
                mpty = o;
                n++;
            }
        }
        if (n == 1) {
            mpty.mpty = false;
        }
    }

    /** Sets every call of stat from to stat to. */
    private void move(int from, int to) {
        for (Call c : mCalls) {
            if (c.stat == from) {
                c.stat = to;
            }
        }
    }

    /** Tells the call listeners, and TelephonyManager's call state follows. */
    private void changed() {
        Call ringing = first(INCOMING, WAITING);
        mTm.setCallState(ringing != null ? TelephonyManager.CALL_STATE_RINGING : mCalls.isEmpty()
                ? TelephonyManager.CALL_STATE_IDLE : TelephonyManager.CALL_STATE_OFFHOOK,
                ringing != null ? ringing.number : "");
        for (Messenger m : mListeners) {
            try {
                m.send(Message.obtain());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /** Carries out a +CHLD string; the 24.008 cause, 0 when done. */
    private int chld(String ss) {
        Call ringing = first(INCOMING, WAITING);
        boolean active = first(ACTIVE, ACTIVE) != null;
        boolean held = first(HELD, HELD) != null;
        Call x = ss.length() > 1 ? find(ss.charAt(1) - '0') : null;
        switch (ss.charAt(0)) {
            case '0':
                // A ringing call is simply ended with cause 16, normal clearing, where 22.030 has
                // 0 set user determined user busy for a waiting call.
                if (ringing != null) {
                    end(ringing, NORMAL_CLEARING);
                } else if (held) {
                    for (Call c : new ArrayList<Call>(mCalls)) {
                        if (c.stat == HELD) {
                            end(c, NORMAL_CLEARING);
                        }
                    }
                } else {
                    return NOT_COMPATIBLE;
                }
                return 0;
            case '1':
                // 1X takes any call index here, including held or ringing calls, where 22.030
                // defines 1X as releasing a specific active call.
                if (ss.length() > 1) {
                    if (x == null) {
                        return NOT_COMPATIBLE;
                    }
                    end(x, NORMAL_CLEARING);
                    return 0;
                }
                Call fg = first(DIALING, ALERTING);
                if (!active && fg == null && ringing == null && !held) {
                    return NOT_COMPATIBLE;
                }
                for (Call c : new ArrayList<Call>(mCalls)) {
                    if (c.stat == ACTIVE || c.stat == DIALING || c.stat == ALERTING) {
                        end(c, NORMAL_CLEARING);
                    }
                }
                if (ringing != null) {
                    ringing.stat = ACTIVE;
                } else {
                    move(HELD, ACTIVE);
                }
                return 0;
            case '2':
                if (ss.length() > 1) {
                    if (x == null || x.stat != ACTIVE || !x.mpty) {
                        return NOT_COMPATIBLE;
                    }
                    move(ACTIVE, HELD);
                    x.stat = ACTIVE;
                    x.mpty = false;
                    aloneOutOfMpty();
                    return 0;
                }
                if (!active && !held && ringing == null) {
                    return NOT_COMPATIBLE;
                }
                move(HELD, -1);
                move(ACTIVE, HELD);
                if (ringing != null) {
                    move(-1, HELD);
                    ringing.stat = ACTIVE;
                } else {
                    move(-1, ACTIVE);
                }
                return 0;
            case '3':
                if (!active || !held) {
                    return NOT_COMPATIBLE;
                }
                move(HELD, ACTIVE);
                for (Call c : mCalls) {
                    if (c.stat == ACTIVE) {
                        c.mpty = true;
                    }
                }
                return 0;
            case '4':
                Call other = first(ACTIVE, ALERTING);
                Call h = first(HELD, HELD);
                if (other == null || h == null) {
                    return NOT_COMPATIBLE;
                }
                end(other, NORMAL_CLEARING);
                end(h, NORMAL_CLEARING);
                return 0;
            default:
                return NOT_COMPATIBLE;
        }
    }

    /** The AtCmdCallbackListener "what" of a +CHLD string. */
    private int chldWhat(String ss) {
        switch (ss.charAt(0)) {
            case '0': return 23000;
            case '1':
                return (ss.length() == 1 && first(ACTIVE, DIALING) == null
                        && first(ALERTING, ALERTING) == null) ? 20000 : 25000;
            case '2': return ss.length() > 1 ? 21000 : 20000;
            case '3': return 24000;
            default: return 22000;
        }
    }

    private final IVoiceCall.Stub mVoiceCall = new IVoiceCall.Stub() {
        public int dial(String number) {
            synchronized (CallsStandIn.this) {
                // refused without the radio, the SIM or a registration
                if (number == null || number.length() == 0
                        || mPhone.networkAnswer() != Activity.RESULT_OK) {
                    return 1;
                }
                move(ACTIVE, HELD);
                final Call c = add(0, DIALING, number);
                changed();
                // The dialled call turns from dialing to alerting by itself one second later on
                // the main looper, with no network signal behind it; it becomes active only on the
                // user's answered line.
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        synchronized (CallsStandIn.this) {
                            if (c.stat == DIALING) {
                                c.stat = ALERTING;
                                changed();
                            }
                        }
                    }
                }, 1000);
                return 0;
            }
        }

        public int answerCall() {
            synchronized (CallsStandIn.this) {
                Call ringing = first(INCOMING, WAITING);
                if (ringing == null) {
                    return 1;
                }
                move(ACTIVE, HELD);
                ringing.stat = ACTIVE;
                changed();
                return 0;
            }
        }

        public int hangup(int idx) {
            synchronized (CallsStandIn.this) {
                Call c = find(idx);
                if (c == null) {
                    return 1;
                }
                end(c, NORMAL_CLEARING);
                changed();
                return 0;
            }
        }

        public int startDTMF(char c) {
            synchronized (CallsStandIn.this) {
                if (first(ACTIVE, ACTIVE) == null) {
                    return 1;
                }
                mDtmf = c;
                return 0;
            }
        }

        public void stopDTMF() {
            mDtmf = 0;
        }

        public void setMute(boolean mute) {
            mMute = mute;
        }

        public boolean getMute() {
            return mMute;
        }

        public String[] getCallList() {
            synchronized (CallsStandIn.this) {
                String[] list = new String[mCalls.size()];
                for (int i = 0; i < list.length; i++) {
                    Call c = mCalls.get(i);
                    // Every call is reported with mode 0, voice, and the type is chosen only by a
                    // leading "+" (145, else 129), so a withheld call with number "" still gets
                    // 129 instead of leaving number and type out, which 27.007 allows.
                    list[i] = c.idx + "," + c.dir + "," + c.stat + ",0," + (c.mpty ? 1 : 0) + ","
                            + c.number + "," + (c.number.startsWith("+") ? 145 : 129);
                }
                return list;
            }
        }

        public int getLastCallFailCause() {
            return mLastCause;
        }

        public void registerForCallStateChanged(Messenger m) {
            synchronized (CallsStandIn.this) {
                mListeners.add(m);
            }
        }
    };

    private final IMmiCodeService.Stub mMmiCode = new IMmiCodeService.Stub() {
        public int sendSS(String ss) {
            synchronized (CallsStandIn.this) {
                final int what = chldWhat(ss);
                final int result = chld(ss);
                if (result == 0) {
                    changed();
                }
                mHandler.post(new Runnable() {
                    public void run() {
                        if (mPhone != null) {
                            mPhone.onComplete(what, 100, result);
                        }
                    }
                });
                return 0;
            }
        }
    };
}
