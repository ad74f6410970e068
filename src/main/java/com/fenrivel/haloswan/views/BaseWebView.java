package com.fenrivel.haloswan.views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/** The app's WebView; WebViewFragment builds it in code and sets it up. */
public class BaseWebView extends WebView {

    public BaseWebView(Context context) {
        super(context);
    }

    public BaseWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
