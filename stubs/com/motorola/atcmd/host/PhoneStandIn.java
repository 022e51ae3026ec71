// Stands in for the phone's telephony stack: the vendor services "atcmd", "supplementary",
// "simcard", "networkext", "networkquery", "smsext" and "phoneext", with the SIM (PIN, PUK, PIN2,
// files), the facility locks, the radio, the network registration and operators and the
// supplementary settings held in memory. Each request is answered later, on the main thread,
// through every registered IAtCmdCallback with the what/operation codes the handlers filter on.
// What a SIM and network report through TelephonyManager is set on Robolectric's shadow, and the
// battery is announced as the system does; airplane mode turns the radio off.
// The user's lines:
//   network <stat> [<lac> <ci>]   the registration changes (stat 0-5, lac/ci in hex); in
//                                 service for stat 1 and 5 (roaming), out of service otherwise
//   rat <type>                    the network type changes (LTE, HSPA, EVDO_A, ...)
//   signal <dBm>                  the signal strength changes
//   battery <percent> [usb]       the battery level changes, on USB power or not
//   sim absent|insert             the SIM card is taken out or put (back) in
//   cdma                          the phone is a CDMA phone (before the service starts)
//   tablet                        the build is a tablet (before the service starts)
// Without the radio, the SIM or a registration, calls and messages are refused (networkAnswer).
package com.motorola.atcmd.host;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.IPhoneSubInfo;
import com.motorola.android.telephony.CallForwardInfo;
import com.motorola.android.telephony.IAtCmdCallback;
import com.motorola.android.telephony.INetworkQueryService;
import com.motorola.android.telephony.INetworkQueryServiceCallback;
import com.motorola.android.telephony.INetworkService;
import com.motorola.android.telephony.ISimCardService;
import com.motorola.android.telephony.ISmsExtService;
import com.motorola.android.telephony.ISupplementaryService;
import com.motorola.android.telephony.ITelephonyAtCmd;
import com.motorola.android.telephony.ITelephonyExt;
import com.motorola.android.telephony.NetworkInfoExt;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ServiceStateBuilder;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PhoneStandIn implements Host.Events {
    // what: the transaction
    private static final int TT_CLIR = 1000, TT_CLIP = 2000, TT_CALLWAITING = 3000,
            TT_CALLFORWARD = 4000, TT_FACILITYLOCK = 5000, TT_SELECT = 6000, TT_SIMPIN1 = 7000,
            TT_SIMPIN2 = 8000, TT_SIMPUK1 = 9000, TT_SIMIO = 12000, TT_RAC = 15000;
    // operation
    private static final int OP_SET = 100, OP_QUERY = 200, OP_CHANGE = 300, OP_SUPPLY = 400,
            OP_SELECT = 500, OP_ACCSIM = 600;
    private static final String HOME = "00101";
    private static final String IMSI = "001010123456789";

    static PhoneStandIn sInstance;

    private interface Callback {
        void to(IAtCmdCallback cb) throws RemoteException;
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<IAtCmdCallback> mCallbacks = new CopyOnWriteArrayList<IAtCmdCallback>();
    private ShadowTelephonyManager mTm;
    private CallsStandIn mCalls;

    // the SIM: the state as IccCardConstants.State names it, passwords and tries left
    private boolean mSimInserted = true;
    private String mSimState = "READY";
    private String mPin = "1234", mPuk = "12345678", mPin2 = "5678";
    private int mPinTries = 3, mPukTries = 10;
    private final HashMap<String, Boolean> mLocks = new HashMap<String, Boolean>();
    private String mBarringPassword = "0000";
    // transparent files by id: ICCID, IMSI and the PLMN selector (24 unused entries)
    private final HashMap<Integer, byte[]> mFiles = new HashMap<Integer, byte[]>();
    private int mSelectedFile = -1;

    // radio and network
    private boolean mRadioOn = true;
    private boolean mCdma = false;
    private int mSignalDbm = -73;
    private String mRegStat = "1", mLac = "1A2B", mCi = "3C4D";
    private int mRac = 10;
    private final NetworkInfoExt[] mOperators = {
            new NetworkInfoExt("Home Network", "Home", HOME, NetworkInfoExt.State.AVAILABLE),
            new NetworkInfoExt("Roaming Network", "Roaming", "00102", NetworkInfoExt.State.AVAILABLE),
            new NetworkInfoExt("Barred Network", "Barred", "00103", NetworkInfoExt.State.FORBIDDEN)};
    private String mOperator = HOME;
    private boolean mManual = false;

    // supplementary settings and SMS
    private int mClir = 0;
    private boolean mCallWaiting = false;
    private final HashMap<Integer, CallForwardInfo> mForwards = new HashMap<Integer, CallForwardInfo>();
    private int mTransportMode = 1;

    private PhoneStandIn() {
        for (String fac : new String[] {"FD", "AO", "OI", "OX", "AI", "IR"}) {
            mLocks.put(fac, false);
        }
        mLocks.put("SC", true);
        mFiles.put(0x2FE2, hex("98101430121181157002"));
        mFiles.put(0x6F07, hex("080910101032547698"));
        byte[] plmnSelector = new byte[72];
        Arrays.fill(plmnSelector, (byte) 0xFF);
        mFiles.put(0x6F30, plmnSelector);
    }

    /** Registers the services and sets what the SIM and network report. */
    public static PhoneStandIn install() {
        final PhoneStandIn phone = new PhoneStandIn();
        sInstance = phone;
        ShadowServiceManager.addBinderService("atcmd", ITelephonyAtCmd.class, phone.mAtCmd);
        ShadowServiceManager.addBinderService("supplementary", ISupplementaryService.class, phone.mSupplementary);
        ShadowServiceManager.addBinderService("simcard", ISimCardService.class, phone.mSimCard);
        ShadowServiceManager.addBinderService("networkext", INetworkService.class, phone.mNetwork);
        ShadowServiceManager.addBinderService("networkquery", INetworkQueryService.class, phone.mNetworkQuery);
        ShadowServiceManager.addBinderService("smsext", ISmsExtService.class, phone.mSmsExt);
        ShadowServiceManager.addBinderService("phoneext", ITelephonyExt.class, phone.mTelephony);
        // the line 1 alpha tag comes from the SIM through the subscriber-info service
        final Binder subInfo = new Binder();
        // Every subscriber-info call other than the alpha tag gets null from this proxy, and the
        // alpha tag is a fixed text. The phone's own service answers these calls from the SIM and
        // the modem.
        ShadowServiceManager.addBinderService("iphonesubinfo", IPhoneSubInfo.class,
                (IPhoneSubInfo) Proxy.newProxyInstance(IPhoneSubInfo.class.getClassLoader(),
                        new Class<?>[] {IPhoneSubInfo.class}, (proxy, method, args) ->
                                method.getName().equals("asBinder") ? subInfo
                                : method.getName().equals("getLine1AlphaTagForSubscriber") ? "My Number" : null));
        phone.mTm = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class));
        phone.setSimState("READY");
        phone.mTm.setDeviceId("490154203237518");
        phone.mTm.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        phone.mTm.setNetworkType(TelephonyManager.NETWORK_TYPE_HSPA);
        phone.mTm.setLine1Number("+15550100");
        phone.publishServiceState();
        phone.publishSignal();
        battery(80, BatteryManager.BATTERY_PLUGGED_USB);
        // airplane mode turns the radio off, and leaving it turns the radio on
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                phone.setRadio(!intent.getBooleanExtra("state", false));
            }
        }, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        return phone;
    }

    /** The calls stand-in, which ends the calls for ITelephonyExt.endCall(). */
    public void setCalls(CallsStandIn calls) {
        mCalls = calls;
    }

    /** Reports a completion to every registered callback. */
    public void onComplete(final int what, final int operation, final int result) {
        broadcast(cb -> cb.onComplete(what, operation, result));
    }

    public boolean command(String[] words) {
        if (words[0].equals("network") && (words.length == 2 || words.length == 4)) {
            mRegStat = words[1];
            if (words.length == 4) {
                mLac = words[2];
                mCi = words[3];
            }
            publishServiceState();
            broadcast(cb -> cb.onNetworkStateChange());
        } else if (words[0].equals("rat") && words.length == 2) {
            try {
                mTm.setNetworkType(TelephonyManager.class
                        .getField("NETWORK_TYPE_" + words[1].toUpperCase()).getInt(null));
            } catch (ReflectiveOperationException e) {
                return false;
            }
        } else if (words[0].equals("signal") && words.length == 2) {
            mSignalDbm = Integer.parseInt(words[1]);
            publishSignal();
        } else if (words[0].equals("battery") && (words.length == 2
                || (words.length == 3 && words[2].equals("usb")))) {
            battery(Integer.parseInt(words[1]),
                    words.length == 3 ? BatteryManager.BATTERY_PLUGGED_USB : 0);
        } else if (words[0].equals("sim") && words.length == 2 && words[1].matches("absent|insert")) {
            mSimInserted = words[1].equals("insert");
            // a card put in asks for its PIN when the PIN lock is on
            setSimState(mSimInserted && mLocks.get("SC") ? "PIN_REQUIRED" : "READY");
        } else if (words[0].equals("cdma") && words.length == 1) {
            mCdma = true;
            mTm.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
            mTm.setNetworkType(TelephonyManager.NETWORK_TYPE_1xRTT);
            publishSignal();
        } else if (words[0].equals("tablet") && words.length == 1) {
            ShadowSystemProperties.override("ro.build.characteristics", "tablet");
        } else {
            return false;
        }
        return true;
    }

    /** Calls every registered callback later on the main thread, as binder callbacks arrive. */
    private void broadcast(final Callback call) {
        mHandler.post(new Runnable() {
            public void run() {
                for (IAtCmdCallback cb : mCallbacks) {
                    try {
                        call.to(cb);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /** The battery as the system announces it (a sticky broadcast). */
    private static void battery(int percent, int plugged) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        intent.putExtra(BatteryManager.EXTRA_PRESENT, true);
        intent.putExtra(BatteryManager.EXTRA_LEVEL, percent);
        intent.putExtra(BatteryManager.EXTRA_SCALE, 100);
        intent.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
        // The announcement carries only presence, level, scale and plug state. The system's
        // battery broadcast also has the status, health, voltage, temperature and technology
        // extras, so a receiver asking for those gets the default it passes.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(intent);
    }

    private NetworkInfoExt operator(String numeric) {
        for (NetworkInfoExt op : mOperators) {
            if (op.getOperatorNumeric().equals(numeric)) {
                return op;
            }
        }
        return null;
    }

    /** The radio going off leaves the network; coming on registers again. */
    private boolean setRadio(boolean on) {
        if (on != mRadioOn) {
            mRadioOn = on;
            mRegStat = !on ? "0" : (mOperator.equals(HOME) ? "1" : "5");
            publishServiceState();
            publishSignal();
            broadcast(cb -> cb.onNetworkStateChange());
        }
        return true;
    }

    /** What the network answers a call or a message now: Activity.RESULT_OK or an SmsManager error. */
    int networkAnswer() {
        return !mRadioOn ? SmsManager.RESULT_ERROR_RADIO_OFF
                : simReady() && registered() ? Activity.RESULT_OK : SmsManager.RESULT_ERROR_NO_SERVICE;
    }

    /** Registered at home (stat 1) or roaming (stat 5). */
    private boolean registered() {
        return mRegStat.equals("1") || mRegStat.equals("5");
    }

    private void publishServiceState() {
        NetworkInfoExt op = mRadioOn && registered() ? operator(mOperator) : null;
        mTm.setServiceState(ServiceStateBuilder.newBuilder()
                .setVoiceRegState(!mRadioOn ? ServiceState.STATE_POWER_OFF
                        : registered() ? ServiceState.STATE_IN_SERVICE : ServiceState.STATE_OUT_OF_SERVICE)
                .setRoaming(mRegStat.equals("5"))
                .setIsManualSelection(mManual)
                .setOperatorName(op == null ? null : op.getOperatorAlphaLong(),
                        op == null ? null : op.getOperatorAlphaShort(), op == null ? null : mOperator)
                .build());
    }

    /** A GSM signal, or a CDMA 1x signal (no EVDO reading); none with the radio off. */
    private void publishSignal() {
        int none = CellInfo.UNAVAILABLE;
        CellSignalStrengthCdma cdma = new CellSignalStrengthCdma();
        CellSignalStrengthGsm gsm = new CellSignalStrengthGsm();
        if (mRadioOn && mCdma) {
            cdma = new CellSignalStrengthCdma(mSignalDbm, -90, none, none, none);
        } else if (mRadioOn) {
            gsm = new CellSignalStrengthGsm(mSignalDbm, 0, none);
        }
        mTm.setSignalStrength(new SignalStrength(cdma, gsm, new CellSignalStrengthWcdma(),
                new CellSignalStrengthTdscdma(), new CellSignalStrengthLte(), new CellSignalStrengthNr()));
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02X", x & 0xFF));
        }
        return s.toString();
    }

    /** The SIM state, also as the SIM reports it through TelephonyManager, with its IMSI. */
    private void setSimState(String state) {
        mSimState = state;
        try {
            mTm.setSimState(TelephonyManager.class
                    .getField("SIM_STATE_" + (mSimInserted ? state : "ABSENT")).getInt(null));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        mTm.setSubscriberId(simReady() ? IMSI : null);
    }

    private boolean simReady() {
        return mSimInserted && mSimState.equals("READY");
    }

    /** Checks PIN1; each wrong one counts down, and the last blocks PIN1 behind the PUK. */
    private boolean pinOk(String pin) {
        if (mPin.equals(pin)) {
            mPinTries = 3;
            return true;
        }
        if (--mPinTries == 0) {
            setSimState("PUK_REQUIRED");
        }
        return false;
    }

    private final ITelephonyAtCmd.Stub mAtCmd = new ITelephonyAtCmd.Stub() {
        public void registerCallback(int type, IAtCmdCallback cb) {
            if (mCallbacks.isEmpty()) {
                // the registry tells a new listener the current signal
                mHandler.post(() -> publishSignal());
            }
            mCallbacks.add(cb);
        }

        public void unRegisterCallback(IAtCmdCallback cb) {
            mCallbacks.remove(cb);
        }
    };

    private final ISimCardService.Stub mSimCard = new ISimCardService.Stub() {
        public String getSimStatus() {
            return mSimInserted ? mSimState : "ABSENT";
        }

        public int supplyPIN(int what, String pin, String newPin) {
            int r = -1;
            if (!mSimInserted) {
                return -1;
            } else if (what == TT_SIMPIN1 && mSimState.equals("PIN_REQUIRED")) {
                if (pinOk(pin)) {
                    setSimState("READY");
                    r = 0;
                }
            } else if (what == TT_SIMPUK1 && mSimState.equals("PUK_REQUIRED") && newPin.length() >= 4) {
                if (mPuk.equals(pin)) {
                    mPin = newPin;
                    mPinTries = 3;
                    mPukTries = 10;
                    setSimState("READY");
                    r = 0;
                } else if (--mPukTries == 0) {
                    setSimState("PERM_DISABLED");
                }
            }
            onComplete(what, OP_SUPPLY, r);
            return 0;
        }

        public void changePIN(int what, String oldPin, String newPin) {
            int r = -1;
            // A wrong PIN2, here or in passwordOk for FD, costs no try and never blocks PIN2. A
            // SIM allows three PIN2 tries before PIN2 needs its PUK2.
            if (simReady() && what == TT_SIMPIN1 && pinOk(oldPin)) {
                mPin = newPin;
                r = 0;
            } else if (simReady() && what == TT_SIMPIN2 && mPin2.equals(oldPin)) {
                mPin2 = newPin;
                r = 0;
            }
            onComplete(what, OP_CHANGE, r);
        }

        public void simIO(int command, int fileId, String path, int p1, int p2, int p3, byte[] data, String pin2) {
            if (!simReady()) {
                onComplete(TT_SIMIO, OP_QUERY, -1);
                return;
            }
            byte[] ef = mFiles.get(fileId);
            int offset = (p1 << 8) | p2;
            int sw1 = 0x90, sw2 = 0;
            byte[] resp = null;
            if (ef == null) {
                sw1 = 0x94;         // file not found
                sw2 = 0x04;
            } else if ((command == 176 || command == 214) && offset + p3 > ef.length) {
                sw1 = 0x6B;         // wrong offset or length
            } else if (command == 176) {
                resp = Arrays.copyOfRange(ef, offset, offset + (p3 == 0 ? ef.length - offset : p3));
            } else if (command == 214) {
                // the data arrives as the text of its hex digits
                byte[] b = hex(data == null ? "" : new String(data).replace("\"", ""));
                System.arraycopy(b, 0, ef, offset, Math.min(b.length, ef.length - offset));
            } else if (command == 192) {
                // A GSM SIM's GET RESPONSE for an EF runs to fifteen bytes, going on after these
                // seven with access conditions, file status and the EF structure. This answer
                // stops at the file type (4, an EF) and always comes with 90 00.
                resp = new byte[] {0, 0, (byte) (ef.length >> 8), (byte) ef.length,
                        (byte) (fileId >> 8), (byte) fileId, 4};
            } else if (command != 242) {
                sw1 = 0x94;         // not a record file
                sw2 = 0x08;
            }
            final int s1 = sw1, s2 = sw2;
            final byte[] r = resp;
            broadcast(cb -> cb.onSIMIOComplete(s1, s2, r));
        }

        public void AtcAccessGenericSIM(int length, byte[] command) {
            if (!simReady()) {
                // the generic SIM access reports its failure with OP_ACCSIM as what
                onComplete(OP_ACCSIM, OP_ACCSIM, -1);
                return;
            }
            // the APDU as hex text: CLA INS P1 P2 P3 [data]
            byte[] apdu = hex(new String(command));
            String answer = "6D00";     // instruction not supported
            if (apdu.length >= 7 && apdu[1] == (byte) 0xA4) {
                int id = ((apdu[5] & 0xFF) << 8) | (apdu[6] & 0xFF);
                // SELECT answers a bare 9000 and returns no file control data, whatever P2 asks
                // for. A card asked for that data answers 61xx (a GSM SIM answers 9Fxx) with the
                // length waiting for GET RESPONSE.
                answer = mFiles.containsKey(id) ? "9000" : "6A82";
                mSelectedFile = mFiles.containsKey(id) ? id : mSelectedFile;
            } else if (apdu.length >= 5 && apdu[1] == (byte) 0xB0) {
                byte[] ef = mFiles.get(mSelectedFile);
                int offset = ((apdu[2] & 0xFF) << 8) | (apdu[3] & 0xFF);
                int len = apdu[4] & 0xFF;
                answer = ef == null ? "6986" : (offset + len > ef.length ? "6B00"
                        : hex(Arrays.copyOfRange(ef, offset, offset + len)) + "9000");
            }
            // the first byte is the length of the response text
            final byte[] resp = new byte[answer.length() + 1];
            resp[0] = (byte) answer.length();
            System.arraycopy(answer.getBytes(), 0, resp, 1, answer.length());
            broadcast(cb -> cb.onACCSIMComplete(resp));
        }
    };

    private final ISupplementaryService.Stub mSupplementary = new ISupplementaryService.Stub() {
        /** The facilities a code sets: AB all barrings, AG the outgoing, AC the incoming. */
        private String[] group(String fac) {
            return (fac.equals("AB") ? "AO OI OX AI IR" : fac.equals("AG") ? "AO OI OX"
                    : fac.equals("AC") ? "AI IR" : fac).split(" ");
        }

        private boolean passwordOk(String fac, String password) {
            if (fac.equals("SC")) {
                return simReady() && pinOk(password);
            } else if (fac.equals("FD")) {
                return simReady() && mPin2.equals(password);
            }
            return mBarringPassword.equals(password);
        }

        public void setFacilityLock(String facility, boolean lock, String password, int serviceClass) {
            int r = -1;
            // The service class is not looked at, so a lock set here covers every class. The
            // network keeps barring per service class.
            if (mLocks.containsKey(group(facility)[0]) && passwordOk(facility, password)) {
                for (String fac : group(facility)) {
                    mLocks.put(fac, lock);
                }
                r = 0;
            }
            onComplete(TT_FACILITYLOCK, OP_SET, r);
        }

        public void queryFacilityLock(String facility, String password, int serviceClass) {
            Boolean locked = mLocks.get(facility);
            onComplete(TT_FACILITYLOCK, OP_QUERY, locked == null ? -1 : (locked ? 1 : 0));
        }

        public void changeFacilityLockPIN(String facility, String oldPassword, String newPassword) {
            int r = -1;
            if (!facility.matches("SC|FD") && mLocks.containsKey(group(facility)[0])
                    && mBarringPassword.equals(oldPassword)) {
                mBarringPassword = newPassword;
                r = 0;
            }
            onComplete(TT_FACILITYLOCK, OP_CHANGE, r);
        }

        public int queryLineIdentification(int what) {
            // <m> stays 4 and CLIP always reads 1 (provisioned), whatever has been set. On a phone
            // both come from the network's record of the subscription.
            if (what == TT_CLIR) {
                // <n> in the high half; <m> 4: temporary mode, presentation allowed
                onComplete(TT_CLIR, OP_QUERY, (mClir << 16) | 4);
            } else if (what == TT_CLIP) {
                onComplete(TT_CLIP, OP_QUERY, 1);
            } else {
                return -1;
            }
            return 0;
        }

        public void setLineIdentification(int what, int n) {
            mClir = n;
            onComplete(what, OP_SET, 0);
        }

        public void queryCallWaiting() {
            onComplete(TT_CALLWAITING, OP_QUERY, mCallWaiting ? 1 : 0);
        }

        public void setCallWaiting(boolean enable) {
            mCallWaiting = enable;
            onComplete(TT_CALLWAITING, OP_SET, 0);
        }

        public void queryCallForward(int reason) {
            CallForwardInfo info = mForwards.get(reason);
            if (info == null) {
                info = new CallForwardInfo();
                info.reason = reason;
                info.serviceClass = 1;
                info.toa = 129;
                info.number = "";
            }
            final List<CallForwardInfo> list = new ArrayList<CallForwardInfo>();
            list.add(info);
            broadcast(cb -> cb.onCallForwardResult(list));
        }

        /** action as +CCFC mode: 0 disable, 1 enable, 3 registration, 4 erasure. */
        public void setCallForward(int action, CallForwardInfo info) {
            int r = 0;
            CallForwardInfo known = mForwards.get(info.reason);
            if ((action == 1 || action == 3) && info.number != null && info.number.length() > 0) {
                info.status = 1;
                mForwards.put(info.reason, info);
            } else if (action == 4) {
                mForwards.remove(info.reason);
            } else if ((action == 0 || action == 1) && known != null) {
                known.status = action;
            } else {
                r = -1;
            }
            onComplete(TT_CALLFORWARD, OP_SET, r);
        }
    };

    private final INetworkService.Stub mNetwork = new INetworkService.Stub() {
        public void selectNetwork(boolean auto, NetworkInfoExt network) {
            NetworkInfoExt op = auto ? operator(HOME) : operator(network.getOperatorNumeric());
            int r = -1;
            if (mRadioOn && op != null && op.getState() != NetworkInfoExt.State.FORBIDDEN) {
                mOperator = op.getOperatorNumeric();
                mManual = !auto;
                mRegStat = mOperator.equals(HOME) ? "1" : "5";
                publishServiceState();
                broadcast(cb -> cb.onNetworkStateChange());
                r = 0;
            }
            onComplete(TT_SELECT, OP_SELECT, r);
        }

        public void getRawNetworkRegistrationState() {
            final String[] state = {mRegStat, mLac, mCi};
            broadcast(cb -> cb.onRegistrationStateComplete(state));
        }

        public void getRawGPRSRegistrationState() {
            // GPRS registration echoes the voice registration's stat, lac and ci. A phone asks the
            // network for each separately, and they can differ.
            final String[] state = {mRegStat, mLac, mCi};
            broadcast(cb -> cb.onGPRSRegistrationStateComplete(state));
        }

        public void queryNetworkRac() {
            onComplete(TT_RAC, OP_QUERY, mRac);
        }
    };

    private final INetworkQueryService.Stub mNetworkQuery = new INetworkQueryService.Stub() {
        public void startNetworkQuery(final INetworkQueryServiceCallback cb) {
            final List<NetworkInfoExt> list = new ArrayList<NetworkInfoExt>();
            for (NetworkInfoExt op : mOperators) {
                list.add(!op.getOperatorNumeric().equals(mOperator) ? op : new NetworkInfoExt(
                        op.getOperatorAlphaLong(), op.getOperatorAlphaShort(), mOperator,
                        NetworkInfoExt.State.CURRENT));
            }
            final int status = mRadioOn ? 0 : -1;
            // The scan result arrives on the next main-loop turn. A modem's search of the bands
            // takes far longer than that.
            mHandler.post(() -> {
                try {
                    cb.onQueryComplete(list, status);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            });
        }
    };

    private final ISmsExtService.Stub mSmsExt = new ISmsExtService.Stub() {
        public int setTransportMode(int mode) {
            mTransportMode = mode;
            return 0;
        }

        public int getTransportMode() {
            return mTransportMode;
        }
    };

    private final ITelephonyExt.Stub mTelephony = new ITelephonyExt.Stub() {
        public boolean endCall() {
            return mCalls != null && mCalls.endCall();
        }

        public boolean isRadioOn() {
            return mRadioOn;
        }

        public boolean setRadio(boolean on) {
            return PhoneStandIn.this.setRadio(on);
        }

        public void enableLocationUpdates() {
        }

        public void disableLocationUpdates() {
        }
    };
}
