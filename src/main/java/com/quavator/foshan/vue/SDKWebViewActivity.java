package com.quavator.foshan.vue;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.quavator.foshan.MyApp.MyApplication;

/**
 * Second H5 screen: shows the H5 app's page named by the "url" extra for the group in "groupId".
 * Helper.sendNotice reads groupId and topicId from it.
 */
public class SDKWebViewActivity extends Activity {
    public String groupId;
    public int topicId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addAllActivity(this);
        groupId = getIntent().getStringExtra("groupId");
        topicId = getIntent().getIntExtra("topicId", 0);
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        setContentView(web);
        web.loadUrl("file:///android_asset/apps/H5/www/index.html#/" + getIntent().getStringExtra("url"));
    }
}
