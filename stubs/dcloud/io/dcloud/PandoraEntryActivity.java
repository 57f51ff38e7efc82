// Stand-in for the H5 runtime's host activity: shows one WebView for the H5 app, which stays empty here.
package io.dcloud;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class PandoraEntryActivity extends Activity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
    }

    protected WebView getWebView() {
        return webView;
    }
}
