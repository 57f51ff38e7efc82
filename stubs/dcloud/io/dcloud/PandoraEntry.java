// Stand-in for the H5 runtime's launcher: starts the app's PandoraEntryActivity subclass and finishes.
package io.dcloud;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class PandoraEntry extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityInfo[] activities;
        try {
            activities = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
        for (ActivityInfo info : activities) {
            try {
                Class<?> cls = Class.forName(info.name, false, getClassLoader());
                if (PandoraEntryActivity.class.isAssignableFrom(cls)) {
                    startActivity(new Intent(this, cls));
                    break;
                }
            } catch (ClassNotFoundException ignored) {
                // an activity declared but not built is not the host
            }
        }
        finish();
    }
}
