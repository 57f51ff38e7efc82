/*
 * Opens MyPandoraEntryActivity in a new task when a click broadcast carries a pushData extra that
 * parses as a JSON object. Otherwise it only logs the parse error.
 */
package com.quavator.foshan.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.quavator.foshan.vue.MyPandoraEntryActivity;

import org.json.JSONObject;

public class NotificationClickReceiver extends BroadcastReceiver {
    private static final String TAG = "GetuiSdkDemo";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive -> ");
        // A missing extra gives null, which the JSONObject constructor rejects, so nothing opens.
        String pushData = intent.getStringExtra("pushData");

        Log.d(TAG, "onReceive -> " + pushData);
        try {
            // only open the entry activity when the payload is valid JSON
            new JSONObject(pushData);
            Intent i;
            i = new Intent(context, MyPandoraEntryActivity.class);
            // NEW_TASK is needed to start an activity from a receiver's context.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } catch (Exception e) {
            Log.d(TAG, "JSONObject error:" + e.getMessage());
            e.printStackTrace();
        }

    }
}
