/*
 * A lazily created singleton adds requests to the Volley queue that MyApplication holds. post
 * sends form fields with the stored JSESSIONID cookie and reports back as a Message carrying the
 * caller's what value, so one Handler can tell several requests apart. get reports through a plain
 * two-method callback instead.
 */
package com.quavator.foshan.volley;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.quavator.foshan.MyApp.MyApplication;

import java.util.HashMap;
import java.util.Map;

public class NetworkUtil {
    private static NetworkUtil instance;

    public interface RequestResponse {
        void success(String response);

        void error(String response);
    }

    public static synchronized NetworkUtil getInstance() {
        if (instance == null) {
            instance = new NetworkUtil();
        }
        return instance;
    }

    /**
     * 表单 POST（带登录 cookie），应答交给 handler：Message(what, obj = 应答文本)，出错时 obj = ""
     */
    public void post(Context context, String url, final Map<String, String> params, final int what, final Handler handler) {
        // The session is read once, when the request is built; a later sign-in does not change a
        // request that is already queued.
        final String session = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString("JSESSIONID", "");
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The message targets handler, so it is handled on that handler's looper thread.
                handler.sendMessage(Message.obtain(handler, what, response));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors carry no detail, only an empty obj, so receivers must treat a body they
                // cannot parse as a failure.
                handler.sendMessage(Message.obtain(handler, what, ""));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley form-encodes these fields as the POST body.
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Cookie", "JSESSIONID=" + session);
                // Every post also sends the mobile-type header alongside the cookie.
                headers.put("mobile-type", "mobile");
                return headers;
            }
        };
        MyApplication.getQueue().add(request);
    }

    public void get(String url, final RequestResponse requestResponse) {
        MyApplication.getQueue().add(new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                requestResponse.success(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // getMessage can be null, and String.valueOf then passes the text "null".
                requestResponse.error(String.valueOf(error.getMessage()));
            }
        }));
    }
}
