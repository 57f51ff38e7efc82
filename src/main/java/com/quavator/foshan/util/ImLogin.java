/*
 * Reads the stored uid and token, then initialises the IM SDK on the caller's thread. The UDP
 * login packet is sent on a pool thread, so the caller never does network I/O.
 */
package com.quavator.foshan.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.quavator.foshan.IMImpl.IMClientManager;

import net.openmob.mobileimsdk.android.core.LocalUDPDataSender;

/**
 * 用保存的 uid/token 登录 IM 服务器，结果由 ChatBaseEventImpl.onLoginMessage 收到
 */
public class ImLogin {
    private final Context context;

    public ImLogin(Context context) {
        this.context = context;
    }

    public void doLogin() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        final String uid = sharedPreferences.getString("uid", null);
        final String token = sharedPreferences.getString("token", "");
        // No stored uid means nobody is signed in, so nothing is initialised or sent.
        if (uid == null) {
            return;
        }
        // Runs before the send is queued, because LocalUDPDataSender needs the initialised SDK.
        IMClientManager.getInstance(context).initMobileIMSDK();
        ThreadManager.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                int code = LocalUDPDataSender.getInstance(context).sendLogin(uid, token);
                // The returned code is only logged; nothing here retries or acts on it.
                Log.i("ImLogin", "IM login sent, code=" + code);
            }
        });
    }
}
