package com.galbelor.gui.utils;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galbelor.R;

/**
 * Shows the page in the "url" extra, a help page under file:///android_asset/gui/.
 */
public class Browser extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.utils_browser_activity);
        WebView webView = (WebView) findViewById(R.id.browser_webview);
        // Without a client, a link would be handed to another app; the help pages link to each
        // other, so links open here.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
