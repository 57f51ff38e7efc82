/*
 * Application object that builds process-wide services in onCreate and exposes them through static
 * getters. onCreate creates a download directory, the image loader, a Volley request queue and the
 * database helper. It also keeps two activity lists: list, cleared by logout except for the entry
 * page, and activityList, the call screens that exit closes and that SignalCallBack reads to
 * detect an ongoing call. startLocation registers a GPS listener that posts each fix to the
 * server, and records on/off in the "location_is_on" preference; stopLocation removes the listener
 * and clears that flag.
 */
package com.quavator.foshan.MyApp;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.quavator.foshan.R;
import com.quavator.foshan.database.MyDatabaseHelper;
import com.quavator.foshan.util.SharedPreferenceUtil;
import com.quavator.foshan.volley.NetworkUtil;
import com.quavator.foshan.vue.MyPandoraEntryActivity;

import io.agora.AgoraAPIOnlySignal;
import io.agora.IAgoraAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyApplication extends Application {
    /**
     * Set in onCreate. Before then getInstance returns null, and getDatabaseHelper and getQueue
     * also return null.
     */
    private static MyApplication instance;
    private static MyDatabaseHelper databaseHelper;
    private static RequestQueue queue;
    //全局的信令回调，第一次用到时创建
    public static IAgoraAPI.ICallBack iCallBack;
    //下载目录
    public static String filePath;
    /**
     * Read by SignalCallBack. While it is true, a peer hang-up or refusal does not close the call
     * screen, and openCall resets it to false.
     */
    public static boolean groupVideo = false;
    //所有页面
    public List<Activity> list = new ArrayList<>();
    //视频通话页面
    public List<Activity> activityList = new ArrayList<>();
    /**
     * Package-private so that SignalCallBack.finishChat can call it directly.
     */
    FinishChatListener finishChatListener;
    private LocationListener locationListener;

    public interface FinishChatListener {
        void finish();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Reset at startup because a new process has no location listener registered yet.
        SharedPreferenceUtil.saveBoolean("location_is_on", false);
        File dir = getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable, so the download
        // folder then goes under the internal files directory.
        File download = new File(dir != null ? dir : getFilesDir(), "download");
        download.mkdirs();
        filePath = download.getPath();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        queue = Volley.newRequestQueue(this);
        databaseHelper = new MyDatabaseHelper(this);
    }

    public static MyApplication getInstance() {
        return instance;
    }

    public static MyDatabaseHelper getDatabaseHelper() {
        return databaseHelper;
    }

    public static RequestQueue getQueue() {
        return queue;
    }

    public static AgoraAPIOnlySignal getmAgoraAPI() {
        // Reads the app id through instance, so it needs onCreate to have run first.
        return AgoraAPIOnlySignal.getInstance(instance, instance.getString(R.string.agora_app_id3));
    }

    public static IAgoraAPI.ICallBack getICallBack() {
        // Not synchronized: the callback is created lazily on the first call and reused after
        // that.
        if (iCallBack == null) {
            iCallBack = new SignalCallBack();
        }
        return iCallBack;
    }

    public void addAllActivity(Activity activity) {
        list.add(activity);
    }

    public void addActivity(Activity activity) {
        activityList.add(activity);
    }

    //关闭入口页以外的原生页面
    public void logout() {
        // Iterates over a copy, so removing from list inside the loop does not throw
        // ConcurrentModificationException; entry-page activities stay both open and listed.
        for (Activity activity : new ArrayList<>(list)) {
            if (!(activity instanceof MyPandoraEntryActivity)) {
                activity.finish();
                list.remove(activity);
            }
        }
    }

    //关闭视频通话页面
    public void exit() {
        // Finishes a copy of the list and then clears it in one step, rather than removing entries
        // while looping.
        for (Activity activity : new ArrayList<>(activityList)) {
            activity.finish();
        }
        activityList.clear();
    }

    public void setFinishChatListener(FinishChatListener finishChatListener) {
        this.finishChatListener = finishChatListener;
    }

    //开始定位，每次定位结果上传服务器
    public void startLocation() {
        // Without the permission the method returns silently, and location_is_on keeps its
        // previous value.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Created once and reused across starts, so stopLocation can remove the same listener
        // object.
        if (locationListener == null) {
            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    Map<String, String> params = new HashMap<>();
                    // The uid comes from the "userInfo" preferences; if it is absent, an empty
                    // string is sent.
                    params.put("userId", getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString("uid", ""));
                    params.put("longitude", String.valueOf(location.getLongitude()));
                    params.put("latitude", String.valueOf(location.getLatitude()));
                    NetworkUtil.getInstance().post(MyApplication.this, "http://media-server.example:9802/im/member/updateLocation",
                            params, 0, new Handler(Looper.getMainLooper()));
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
        }
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // A minimum of 60000 ms and 0 m means updates are paced by time only, so even a device
        // standing still reports roughly once a minute, each report making one POST. Callbacks
        // arrive on the main looper.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 0, locationListener, Looper.getMainLooper());
        SharedPreferenceUtil.saveBoolean("location_is_on", true);
    }

    public void stopLocation() {
        // If startLocation never created the listener there is nothing to remove, but the flag is
        // still cleared.
        if (locationListener != null) {
            ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(locationListener);
        }
        SharedPreferenceUtil.saveBoolean("location_is_on", false);
    }
}
