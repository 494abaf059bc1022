/*
 * Loads the URL from the "url" extra into a WebView with JavaScript enabled, clearing the cache
 * first. No WebViewClient is set here, so links the page follows get the WebView's default
 * handling.
 */
package com.calnelix.android.boydDroid;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.calnelix.android.boydDroid.util.BoydDroidActivity;

/**
 * Shows the page at the "url" extra in a WebView.
 *
 */
public class ContentDetailURL extends BoydDroidActivity {
    private static final String TAG = "ContentDetailURL";
    private WebView wv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("url");
        setContentView(R.layout.content_detail);
        
        super.setPropertyName();
        
        wv = (WebView) findViewById(R.id.wv1);
        WebSettings settings = wv.getSettings();
        settings.setJavaScriptEnabled(true);
        wv.clearCache(true);
        wv.loadUrl(url);
    }
}
