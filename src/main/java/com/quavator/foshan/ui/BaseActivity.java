/*
 * Base for activities that store the time of each touch-down in the "userInfo" preferences under
 * lastClickTime, in milliseconds since the epoch. The preferences and editor are opened on the
 * first touch and reused after that.
 */
package com.quavator.foshan.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;

import java.util.Date;

public abstract class BaseActivity extends FragmentActivity {
    private SharedPreferences sharedPreferences=null;
    private SharedPreferences.Editor editor= null;

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (sharedPreferences==null){
            sharedPreferences = getSharedPreferences("userInfo",MODE_PRIVATE);
        }
        if (editor == null){
            editor = sharedPreferences.edit();
        }
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            editor.putLong("lastClickTime", new Date().getTime());
            // commit writes synchronously on each touch-down. Other actions write nothing, and
            // every event still reaches the normal dispatch.
            editor.commit();
        }
        return super.dispatchTouchEvent(ev);
    }

}
