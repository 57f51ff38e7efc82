/*
 * Sets the status bar colour and icon tone for one activity, with each step guarded by API level.
 * The colour needs API 21 and dark icons need API 23; on older devices those steps are skipped.
 */
package com.quavator.foshan.util;

import android.app.Activity;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class StatusBarFontUtil {

    /** Colours the status bar with colorRes; darkText asks for dark icons/text (API 23+). */
    public static void setStatusBarMode(Activity activity, boolean darkText, int colorRes) {
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setStatusBarColor only takes effect while the window draws the system bar
            // backgrounds.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(activity, colorRes));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = window.getDecorView();
            // Reads the current flags and changes only LIGHT_STATUS_BAR, so the other system UI
            // flags are kept.
            int flags = decor.getSystemUiVisibility();
            decor.setSystemUiVisibility(darkText ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }
}
