/*
 * Builds its WebView in code instead of from a layout, loads the url once in onCreate, and
 * destroys the view with the activity.
 */
package com.belribex.anycam;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page of the "url" extra in a WebView; links open in the same view and Back steps
 * through its history before closing.
 */
public class WebActivity extends Activity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.webView = new WebView(this);
        this.webView.getSettings().setJavaScriptEnabled(true);
        // Setting any WebViewClient keeps clicked links inside this view instead of handing them
        // to another app.
        this.webView.setWebViewClient(new WebViewClient());
        setContentView(this.webView);
        String url = getIntent().getStringExtra("url");
        // Without the extra, the screen stays blank.
        if (url != null) {
            this.webView.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        if (this.webView.canGoBack()) {
            this.webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // destroy releases the WebView's internal resources; the view is not touched after this.
        this.webView.destroy();
        super.onDestroy();
    }
}
