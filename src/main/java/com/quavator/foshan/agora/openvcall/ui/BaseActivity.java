/*
 * Base for the call screens: once onCreate has finished, onPostCreate hands control to the
 * subclass's initUIandEvent, and onDestroy calls deInitUIandEvent before the framework teardown.
 * The config, event and rtcEngine accessors all go through worker(), so they read from whatever
 * WorkerThread.getInstance returns for this activity. The remaining helpers show or hide the soft
 * keyboard, show a long toast and measure the navigation bar.
 */
package com.quavator.foshan.agora.openvcall.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.quavator.foshan.agora.openvcall.model.EngineConfig;
import com.quavator.foshan.agora.openvcall.model.MyEngineEventHandler;
import com.quavator.foshan.agora.openvcall.model.WorkerThread;

import io.agora.rtc.RtcEngine;

public abstract class BaseActivity extends AppCompatActivity {

    /** Runs once the subclass's onCreate has set up its views. */
    protected abstract void initUIandEvent();

    /**
     * Called from onDestroy before super.onDestroy, while the views still exist.
     */
    protected abstract void deInitUIandEvent();

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        initUIandEvent();
    }

    @Override
    protected void onDestroy() {
        deInitUIandEvent();
        super.onDestroy();
    }

    protected WorkerThread worker() {
        return WorkerThread.getInstance(this);
    }

    protected EngineConfig config() {
        return worker().getEngineConfig();
    }

    protected MyEngineEventHandler event() {
        return worker().eventHandler();
    }

    protected RtcEngine rtcEngine() {
        return worker().getRtcEngine();
    }

    public void closeIME(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding works through the view's window token, so any view in the same window will do,
        // not only the focused field.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        v.clearFocus();
    }

    public void openIME(EditText v) {
        // Focus is requested first because showSoftInput only acts on the view that currently has
        // focus.
        v.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
    }

    public void showLongToast(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }

    /** Height of the navigation bar: the display's real height less its usable height (0 without one). */
    public int virtualKeyHeight() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics real = new DisplayMetrics();
        DisplayMetrics usable = new DisplayMetrics();
        display.getRealMetrics(real);
        display.getMetrics(usable);
        // For example, a real height of 2340 and a usable height of 2208 give 132; max keeps the
        // result from going negative.
        return Math.max(0, real.heightPixels - usable.heightPixels);
    }
}
