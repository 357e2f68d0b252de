/*
 * Stand-in for the Yuntongxun IM/VoIP SDK (ECSDK, not served). The IM cloud itself can't be had,
 * so this is a plain in-process cloud: a device initialises, one user logs in on it, messages
 * sent to that user come back through the receive listener, messages for others wait in the
 * cloud until that user logs in here, and calls report their states to the VoIP listener. All
 * callbacks arrive on the main thread.
 */
package com.yuntongxun.ecsdk;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class ECDevice {
    /** Extras of the incoming-call intent sent through the pending intent. */
    public static final String CALLID = "ECDevice.CALLID";
    public static final String CALLER = "ECDevice.CALLER";
    public static final String CALLTYPE = "ECDevice.CALLTYPE";

    public enum ECConnectState {
        CONNECTING, CONNECT_SUCCESS, CONNECT_FAILED
    }

    public interface InitListener {
        void onInitialized();

        void onError(Exception e);
    }

    public interface OnECDeviceConnectListener {
        void onConnect();

        void onDisconnect(ECError error);

        void onConnectState(ECConnectState state, ECError error);
    }

    public interface OnLogoutListener {
        void onLogout();
    }

    static Context context;
    private static boolean initialized;
    static PendingIntent pendingIntent;
    static ECInitParams login;
    private static ECChatManager chatManager;
    private static ECVoIPCallManager voipCallManager;
    private static ECVoIPSetupManager voipSetupManager;
    private static Handler mainHandler;

    static void post(Runnable r) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(r);
    }

    static void postDelayed(Runnable r, long delayMillis) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.postDelayed(r, delayMillis);
    }

    /** The account logged in on this device, or null. */
    static String currentUser() {
        return login == null ? null : login.userid;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void initial(Context ctx, final InitListener listener) {
        if (ctx == null) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(new IllegalArgumentException("context is null"));
                }
            });
            return;
        }
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        initialized = true;
        chatManager = new ECChatManager();
        voipCallManager = new ECVoIPCallManager();
        voipSetupManager = new ECVoIPSetupManager(context);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onInitialized();
            }
        });
    }

    public static void unInitial() {
        if (chatManager != null) {
            chatManager.release();
        }
        initialized = false;
        login = null;
        pendingIntent = null;
        chatManager = null;
        voipCallManager = null;
        voipSetupManager = null;
    }

    /** The screen that the cloud opens for an incoming call. */
    public static void setPendingIntent(PendingIntent intent) {
        pendingIntent = intent;
    }

    public static ECChatManager getECChatManager() {
        return chatManager;
    }

    public static ECVoIPCallManager getECVoIPCallManager() {
        return voipCallManager;
    }

    public static ECVoIPSetupManager getECVoIPSetupManager() {
        return voipSetupManager;
    }

    /**
     * Logs the user in; the connect listener hears the result, then the messages that waited in
     * the cloud for this user arrive as offline messages.
     */
    public static void login(final ECInitParams params) {
        final OnECDeviceConnectListener connectListener = params.connectListener;
        if (!initialized || !params.validate()) {
            if (connectListener != null) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        connectListener.onConnectState(ECConnectState.CONNECT_FAILED,
                                new ECError(171139, initialized ? "invalid login parameters" : "SDK not initialized"));
                    }
                });
            }
            return;
        }
        login = params;
        if (connectListener != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    connectListener.onConnectState(ECConnectState.CONNECT_SUCCESS, new ECError(200, "success"));
                }
            });
        }
        final OnChatReceiveListener receiver = params.chatReceiveListener;
        if (receiver == null) {
            return;
        }
        final List<ECMessage> waiting = ECChatManager.takeWaiting(params.userid);
        if (!waiting.isEmpty()) {
            post(new Runnable() {
                @Override
                public void run() {
                    receiver.onOfflineMessageCount(waiting.size());
                    int wanted = receiver.onGetOfflineMessage();
                    List<ECMessage> delivered = wanted < 0 || wanted >= waiting.size()
                            ? waiting : waiting.subList(waiting.size() - wanted, waiting.size());
                    receiver.onReceiveOfflineMessage(delivered);
                    receiver.onReceiveOfflineMessageCompletion();
                }
            });
        }
    }

    /** Logs the user out; the device is then as a new SDK, initialised again before the next login. */
    public static void logout(final OnLogoutListener listener) {
        unInitial();
        if (listener != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onLogout();
                }
            });
        }
    }
}
