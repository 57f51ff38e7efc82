/*
 * Wraps one private preferences file, "foshan_config", in static typed getters and setters. The
 * preferences object is fetched lazily from MyApplication's instance on first use and then cached.
 * Every write goes through save, which picks commit or apply by platform level.
 */
package com.quavator.foshan.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.quavator.foshan.MyApp.MyApplication;

public class SharedPreferenceUtil {
    private static SharedPreferences sharedPreferences;
    private static final String SP_NAME = "foshan_config";

    //当前Android SDK版本是否小于9
    private static boolean shouldCommit = Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.GINGERBREAD;

    /**
     * The first call needs MyApplication.getInstance() to already return the application.
     */
    private static SharedPreferences getSharedPreferences() {
        if (sharedPreferences == null){
            sharedPreferences = MyApplication.getInstance().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        }
        return sharedPreferences;
    }
    /**
     * Below GINGERBREAD, commit writes synchronously. Otherwise, apply queues the write
     * asynchronously.
     */
    private static void save(SharedPreferences.Editor editor){
        if (shouldCommit){
            editor.commit();
        }else {
            editor.apply();
        }
    }
    //保存boolean
    public static void saveBoolean(String key,boolean value){
        save(getSharedPreferences().edit().putBoolean(key,value));
    }
    //取出boolean
    public static boolean getBoolean(String key,boolean defValue){
        return getSharedPreferences().getBoolean(key,defValue);
    }
    //保存int
    public static void saveInt(String key,int value){
        save(getSharedPreferences().edit().putInt(key,value));
    }
    //取出int
    public static int getInt(String key,int defValue){
        return getSharedPreferences().getInt(key,defValue);
    }
    //保存String
    public static void saveString(String key,String value){
        save(getSharedPreferences().edit().putString(key,value));
    }
    //取出String
    public static String getString(String key,String defValue){
        return getSharedPreferences().getString(key,defValue);
    }
   //清除全部的缓存数据
    public static void clearData(){
        save(getSharedPreferences().edit().clear());
    }
    //清除共享首选项中的密钥/值对
    public static void removeValue(String key){
        save(getSharedPreferences().edit().remove(key));
    }

}
