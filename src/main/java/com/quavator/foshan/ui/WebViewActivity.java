/*
 * Opens a full-screen WebView on the stored caibianHost URL. The stored JSESSIONID is first put
 * into the WebView cookie store for that host, so the page loads in the signed-in session.
 */
package com.quavator.foshan.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quavator.foshan.MyApp.MyApplication;

/**
 * Shows the manuscript system at the caibianHost saved at sign-in, with the session's cookie.
 */
public class WebViewActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getInstance().addAllActivity(this);
        SharedPreferences sp = getSharedPreferences("userInfo", MODE_PRIVATE);
        String host = sp.getString("caibianHost", "");
        // The cookie is set before loadUrl so that the first request already carries the session.
        CookieManager.getInstance().setCookie(host, "JSESSIONID=" + sp.getString("JSESSIONID", ""));
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView rather than handing it
        // to a browser.
        web.setWebViewClient(new WebViewClient());
        setContentView(web);
        web.loadUrl(host);
    }
}
