// Stand-in for the phone's vendor callback listener: a handler subclasses it, overrides the
// completions it wants and registers `callback`, which forwards every call to these methods.
package com.motorola.android.telephony;

import java.util.List;

/**
 * Subclasses override only the completions they need; `callback` forwards each of its seven calls
 * to the same-named method here, and every default body does nothing.
 */
public class AtCmdCallbackListener {
    public final IAtCmdCallback.Stub callback = new IAtCmdCallback.Stub() {
        public void onComplete(int what, int operation, int result) {
            AtCmdCallbackListener.this.onComplete(what, operation, result);
        }

        public void onNetworkStateChange() {
            AtCmdCallbackListener.this.onNetworkStateChange();
        }

        public void onRegistrationStateComplete(String[] statLacCi) {
            AtCmdCallbackListener.this.onRegistrationStateComplete(statLacCi);
        }

        public void onGPRSRegistrationStateComplete(String[] statLacCi) {
            AtCmdCallbackListener.this.onGPRSRegistrationStateComplete(statLacCi);
        }

        public void onSIMIOComplete(int sw1, int sw2, byte[] resp) {
            AtCmdCallbackListener.this.onSIMIOComplete(sw1, sw2, resp);
        }

        public void onACCSIMComplete(byte[] resp) {
            AtCmdCallbackListener.this.onACCSIMComplete(resp);
        }

        public void onCallForwardResult(List<CallForwardInfo> infos) {
            AtCmdCallbackListener.this.onCallForwardResult(infos);
        }
    };

    public void onComplete(int what, int operation, int result) {
    }

    public void onNetworkStateChange() {
    }

    public void onRegistrationStateComplete(String[] statLacCi) {
    }

    public void onGPRSRegistrationStateComplete(String[] statLacCi) {
    }

    public void onSIMIOComplete(int sw1, int sw2, byte[] resp) {
    }

    public void onACCSIMComplete(byte[] resp) {
    }

    public void onCallForwardResult(List<CallForwardInfo> infos) {
    }
}
