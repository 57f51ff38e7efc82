/*
 * Each call makes a new main-looper Handler and posts to it. The toast therefore appears after the
 * current main-thread work, even when the caller is already on the main thread.
 */
package com.quavator.foshan.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class MyToast {
    //可在任意线程调用，在主线程显示
    public static void toast(final Context context, final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
