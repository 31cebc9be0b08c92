/*
 * WebViewClient subclass whose onPageFinished only forwards the view and URL to the superclass.
 */
package com.example.demo;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class DemoWebViewClient extends WebViewClient {
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }
}
