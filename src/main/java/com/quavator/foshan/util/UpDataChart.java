/*
 * Posts the signed-in uid to the offline-message endpoint. On the main thread, each returned entry
 * is passed to SaveChat.insertChat, whose fingerprint check skips messages already stored. With no
 * saved uid, nothing is requested.
 */
package com.quavator.foshan.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quavator.foshan.volley.NetworkUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 取回离线期间的消息，逐条按收到的消息保存
 */
public class UpDataChart {
    private final Context context;

    public UpDataChart(Context context) {
        this.context = context;
    }

    public void getLineMessage() {
        String uid = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString("uid", null);
        if (uid == null) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("userId", uid);
        NetworkUtil.getInstance().post(context, "http://media-server.example:9802/im/message/getOfflineMessage", params, 1,
                new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        try {
                            // NetworkUtil delivers "" on a failed request; that text fails to
                            // parse and ends in the catch.
                            JSONObject result = new JSONObject(String.valueOf(msg.obj));
                            if (result.optInt("status") != 1) {
                                return;
                            }
                            JSONArray data = result.getJSONArray("data");
                            // No chat screen is passed, so every saved message raises its
                            // conversation's unread count.
                            SaveChat saveChat = new SaveChat(null, null);
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject m = data.getJSONObject(i);
                                // A malformed entry throws JSONException and stops the loop;
                                // entries saved before it are kept.
                                saveChat.insertChat(m.getString("fp"), m.getString("from"), m.getString("dataContent"), m.getInt("typeu"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }
}
