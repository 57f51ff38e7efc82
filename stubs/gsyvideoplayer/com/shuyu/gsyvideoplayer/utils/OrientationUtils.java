// Stand-in for the stream player's rotation helper: reports the activity's current orientation.
package com.shuyu.gsyvideoplayer.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.View;

public class OrientationUtils {
    private final Activity activity;

    public OrientationUtils(Activity activity, View player) {
        this.activity = activity;
    }

    /** ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE (0) in landscape, else SCREEN_ORIENTATION_PORTRAIT (1). */
    public int getScreenType() {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    public void releaseListener() {
    }
}
