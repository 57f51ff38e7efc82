/*
 * Lazily created singleton that owns three IM event listeners and starts the IM SDK at most once
 * per init cycle. initMobileIMSDK writes the server host and port from resources into the static
 * ConfigEntity fields, initializes ClientCoreSDK, then registers the listeners. resetInitFlag
 * releases the SDK and clears the flag so the next init runs again. Both methods are synchronized
 * on the instance, so an init and a release cannot interleave.
 */
package com.quavator.foshan.IMImpl;

import android.content.Context;

import com.quavator.foshan.MyApp.MyApplication;
import com.quavator.foshan.R;

import net.openmob.mobileimsdk.android.ClientCoreSDK;
import net.openmob.mobileimsdk.android.conf.ConfigEntity;

/**
 * 持有 IM 的三个事件监听，并负责 IM SDK 的（一次性）初始化
 */
public class IMClientManager {
    private static IMClientManager instance;
    private boolean init = false;
    private final Context context;
    /**
     * The listeners are final, so the same objects are registered again after each release and
     * init, and any state they hold survives that cycle.
     */
    private final ChatBaseEventImpl baseEventListener = new ChatBaseEventImpl();
    private final ChatTransDataEventImpl transDataListener = new ChatTransDataEventImpl();
    private final MessageQoSEventImpl messageQoSListener = new MessageQoSEventImpl();

    private IMClientManager(Context context) {
        // Only the first caller's context is used, since later getInstance calls return the
        // existing instance. The application context is kept rather than an Activity; the fallback
        // to MyApplication.getInstance() is null until the Application's onCreate has run.
        this.context = context != null ? context.getApplicationContext() : MyApplication.getInstance();
    }

    public static synchronized IMClientManager getInstance(Context context) {
        if (instance == null) {
            instance = new IMClientManager(context);
        }
        return instance;
    }

    public synchronized void initMobileIMSDK() {
        if (init) {
            return;
        }
        ConfigEntity.serverIP = context.getString(R.string.im_server_host);
        ConfigEntity.serverUDPPort = context.getResources().getInteger(R.integer.im_server_port);
        ClientCoreSDK.getInstance().init(context);
        ClientCoreSDK.getInstance().setChatBaseEvent(baseEventListener);
        ClientCoreSDK.getInstance().setChatTransDataEvent(transDataListener);
        ClientCoreSDK.getInstance().setMessageQoSEvent(messageQoSListener);
        // The flag is set only after every step has succeeded. If any call above throws, init
        // stays false and the next call retries the whole sequence.
        init = true;
    }

    //释放 SDK，下次登录时重新初始化
    public synchronized void resetInitFlag() {
        // release runs even when init never did, and clearing the flag makes the following
        // initMobileIMSDK call rebuild everything.
        ClientCoreSDK.getInstance().release();
        init = false;
    }

    public ChatBaseEventImpl getBaseEventListener() {
        return baseEventListener;
    }

    public ChatTransDataEventImpl getTransDataListener() {
        return transDataListener;
    }

    public MessageQoSEventImpl getMessageQoSListener() {
        return messageQoSListener;
    }
}
