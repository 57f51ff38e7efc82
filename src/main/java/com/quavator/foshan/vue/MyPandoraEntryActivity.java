/*
 * The entry activity of the embedded H5 runtime, also hosting native IM features. onCreate
 * publishes the instance in the static context field and hands it to the IM listeners. It also
 * observes the conversation provider, so each change calls the page's getGroupDatas(); onDestroy
 * removes the observer and clears context. update starts a version check whose reply arrives on
 * the handler with what 2. The reply may open a dialog that downloads on the pool and then opens
 * the file.
 */
package com.quavator.foshan.vue;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;

import com.quavator.foshan.IMImpl.IMClientManager;
import com.quavator.foshan.MyApp.MyApplication;
import com.quavator.foshan.database.MyConverContentProvider;
import com.quavator.foshan.util.FileUtils;
import com.quavator.foshan.util.ImLogin;
import com.quavator.foshan.util.MyToast;
import com.quavator.foshan.util.ThreadManager;
import com.quavator.foshan.volley.DownloadUtil;
import com.quavator.foshan.volley.NetworkUtil;

import io.dcloud.PandoraEntryActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The H5 host's entry screen. The page calls Helper with it; native code answers through web.
 * Handler: 1 page loaded (sign the stored user in again), 2 version answer, 200 file saved,
 * 201 download failed, 202 file already there.
 */
public class MyPandoraEntryActivity extends PandoraEntryActivity {
    /**
     * Static reference to the live instance for other code; onDestroy clears it only while it
     * still points here, so a newer instance is not wiped.
     */
    public static MyPandoraEntryActivity context;
    public static Map<Integer, JSONObject> groupsMap = new HashMap<>();
    public static Map<Integer, JSONObject> friendsMap = new HashMap<>();
    /**
     * The runtime's WebView, taken in onCreate before the observer is registered, because
     * converObserver calls into it.
     */
    public WebView web;
    /**
     * Set by update: true makes an up-to-date reply show a toast, false keeps the check silent.
     */
    private boolean showLatest;

    /**
     * Bound to the looper of the thread that constructs the activity, which is the main thread, so
     * UI calls in these cases are allowed.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    SharedPreferences sp = getSharedPreferences("userInfo", MODE_PRIVATE);
                    // Signs into IM again only when a web session id is stored; ImLogin also needs
                    // a stored uid.
                    if (sp.getString("JSESSIONID", null) != null) {
                        new ImLogin(MyPandoraEntryActivity.this).doLogin();
                    }
                    break;
                case 2:
                    try {
                        JSONObject version = new JSONObject(String.valueOf(msg.obj));
                        // A server versionCode above the installed one (for example 12 against 11)
                        // offers the update. A missing field or bad JSON, including "" from a
                        // failed request, ends in the catch and shows nothing.
                        if (version.getInt("versionCode") > getPackageManager().getPackageInfo(getPackageName(), 0).versionCode) {
                            offerUpdate(version.getString("url"));
                        } else if (showLatest) {
                            MyToast.toast(MyPandoraEntryActivity.this, "已是最新版本");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 200:
                    MyToast.toast(MyPandoraEntryActivity.this, "文件已保存到" + MyApplication.filePath);
                    break;
                case 201:
                    MyToast.toast(MyPandoraEntryActivity.this, "文件下载失败");
                    break;
                case 202:
                    MyToast.toast(MyPandoraEntryActivity.this, "文件已存在");
                    break;
            }
        }
    };

    /**
     * onChange runs on the handler's thread, which evaluateJavascript requires.
     */
    private final ContentObserver converObserver = new ContentObserver(handler) {
        @Override
        public void onChange(boolean selfChange) {
            web.evaluateJavascript("getGroupDatas()", null);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        web = getWebView();
        IMClientManager im = IMClientManager.getInstance(this);
        im.getBaseEventListener().setVueGUI(this);
        im.getTransDataListener().setVueGUI(this);
        im.getMessageQoSListener().setVueGUI(this);
        MyApplication.getInstance().addAllActivity(this);
        // Registered after web is set, and with descendants included, so changes under child URIs
        // also refresh the page.
        getContentResolver().registerContentObserver(MyConverContentProvider.CONTENT_URI, true, converObserver);
    }

    @Override
    protected void onDestroy() {
        // Mirrors the registration in onCreate; without it the resolver would keep calling into
        // this destroyed activity.
        getContentResolver().unregisterContentObserver(converObserver);
        if (context == this) {
            context = null;
        }
        super.onDestroy();
    }

    public void update(boolean showLatest) {
        this.showLatest = showLatest;
        // Sends an empty form; the reply reaches handler as what 2.
        NetworkUtil.getInstance().post(this, "http://media-server.example:9802/im/app/getVersion", new HashMap<String, String>(), 2, handler);
    }

    private void offerUpdate(final String url) {
        // Saves into MyApplication.filePath under the last URL path segment, so "a/b/app.apk"
        // gives "app.apk". The download is put on the shared pool because httpDown blocks the
        // thread it runs on.
        new AlertDialog.Builder(this).setTitle("发现新版本").setMessage("是否下载新版本？")
                .setNegativeButton("取消", null)
                .setPositiveButton("下载", (dialog, which) -> ThreadManager.THREAD_POOL_EXECUTOR.execute(() ->
                        DownloadUtil.get().httpDown(url, MyApplication.filePath,
                        url.substring(url.lastIndexOf("/") + 1), new DownloadUtil.OnDownloadListener() {
                            @Override
                            public void onDownloadSuccess(File file) {
                                // Listener callbacks run on the pool thread; openFile reports
                                // problems through MyToast, which posts to the main thread.
                                FileUtils.openFile(file.getPath(), MyPandoraEntryActivity.this);
                            }

                            @Override
                            public void onFileIsExit(String path) {
                                FileUtils.openFile(path, MyPandoraEntryActivity.this);
                            }

                            @Override
                            public void onDownloadFailed(Exception e) {
                                // Failure is passed to the handler as code 201, which shows the
                                // download-failed toast.
                                handler.sendEmptyMessage(201);
                            }
                        })))
                .show();
    }
}
