/*
 * WebChromeClient subclass whose onProgressChanged passes each progress update straight to the
 * superclass.
 */
package com.example.demo;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class DemoWebChromeClient extends WebChromeClient {
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
    }
}
