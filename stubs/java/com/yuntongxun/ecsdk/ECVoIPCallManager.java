/*
 * Stand-in for the Yuntongxun IM/VoIP SDK (ECSDK, not served): places, answers and ends VoIP calls
 * on the in-process cloud of ECDevice and reports each state change to the VoIP listener. The
 * only account online on this cloud is the one logged in here: it is rung through the pending
 * intent of ECDevice; any other callee is reported offline (reason 175408).
 */
package com.yuntongxun.ecsdk;

import android.app.PendingIntent;
import android.content.Intent;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ECVoIPCallManager {

    public enum CallType {
        VOICE, VIDEO, DIRECT
    }

    public enum ECCallState {
        ECCALL_PROCEEDING, ECCALL_ALERTING, ECCALL_ANSWERED, ECCALL_PAUSED, ECCALL_PAUSED_BY_REMOTE,
        ECCALL_FAILED, ECCALL_RELEASED
    }

    /** One state change of a call. */
    public static class VoIPCall {
        public String callId;
        public ECCallState callState;
        public CallType callType;
        public String caller;
        public String callee;
        /** Why the call failed (0 otherwise). */
        public int reason;
    }

    public interface OnVoIPListener {
        void onDtmfReceived(String callId, char dtmf);

        void onCallEvents(VoIPCall call);

        void onSwitchCallMediaTypeRequest(String callId, CallType type);

        void onSwitchCallMediaTypeResponse(String callId, CallType type);

        void onVideoRatioChanged(VideoRatio ratio);
    }

    /** The callee refused the call. */
    private static final int REASON_REFUSED = 175603;
    /** The callee is not online. */
    private static final int REASON_OFFLINE = 175408;

    private OnVoIPListener listener;
    private final Map<String, VoIPCall> calls = new HashMap<String, VoIPCall>();

    ECVoIPCallManager() {
    }

    public void setOnVoIPCallListener(OnVoIPListener listener) {
        this.listener = listener;
    }

    /** Returns the id of the new call, or null when nobody is logged in or the callee is empty. */
    public String makeCall(CallType type, String callee) {
        String me = ECDevice.currentUser();
        if (me == null || TextUtils.isEmpty(callee)) {
            return null;
        }
        final VoIPCall call = new VoIPCall();
        call.callId = UUID.randomUUID().toString();
        call.callType = type;
        call.caller = me;
        call.callee = callee;
        calls.put(call.callId, call);
        report(call, ECCallState.ECCALL_PROCEEDING, 0);
        if (callee.equals(me) && ECDevice.pendingIntent != null) {
            ECDevice.post(new Runnable() {
                @Override
                public void run() {
                    ring(call);
                }
            });
        } else {
            report(call, ECCallState.ECCALL_FAILED, REASON_OFFLINE);
            calls.remove(call.callId);
        }
        return call.callId;
    }

    private void ring(VoIPCall call) {
        Intent extras = new Intent();
        extras.putExtra(ECDevice.CALLID, call.callId);
        extras.putExtra(ECDevice.CALLER, call.caller);
        extras.putExtra(ECDevice.CALLTYPE, call.callType.name());
        extras.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ECDevice.pendingIntent.send(ECDevice.context, 0, extras);
            report(call, ECCallState.ECCALL_ALERTING, 0);
        } catch (PendingIntent.CanceledException e) {
            calls.remove(call.callId);
            report(call, ECCallState.ECCALL_FAILED, REASON_OFFLINE);
        }
    }

    /** Answers a ringing call; both ends hear that it is answered. */
    public void acceptCall(String callId) {
        VoIPCall call = calls.get(callId);
        if (call != null) {
            report(call, ECCallState.ECCALL_ANSWERED, 0);
        }
    }

    /** Turns down a ringing call; the caller hears the reason. */
    public void rejectCall(String callId, int reason) {
        VoIPCall call = calls.remove(callId);
        if (call != null) {
            report(call, ECCallState.ECCALL_FAILED, reason > 0 ? reason : REASON_REFUSED);
        }
    }

    /** Ends a call from either end. */
    public void releaseCall(String callId) {
        VoIPCall call = calls.remove(callId);
        if (call != null) {
            report(call, ECCallState.ECCALL_RELEASED, 0);
        }
    }

    private void report(VoIPCall call, ECCallState state, int reason) {
        final VoIPCall event = new VoIPCall();
        event.callId = call.callId;
        event.callType = call.callType;
        event.caller = call.caller;
        event.callee = call.callee;
        event.callState = state;
        event.reason = reason;
        call.callState = state;
        ECDevice.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onCallEvents(event);
                }
            }
        });
    }
}
