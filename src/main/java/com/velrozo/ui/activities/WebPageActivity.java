package com.velrozo.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

// the app's web page: shows the given title and loads the given url
public class WebPageActivity extends Activity {

    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_URL = "url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        WebView webView = new WebView(this);
        // The WebView is the whole content; no layout file is used.
        setContentView(webView);
        // Loads the url as given; the rule button passes the settings' act_rule here.
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }
}
